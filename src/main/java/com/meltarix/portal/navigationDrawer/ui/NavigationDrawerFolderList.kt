/*
 * Lays out the whole drawer from one NavigationDrawerParams value: header, account rows, folder
 * rows, and a settings footer, with dividers between them. The drawer keeps no state of its own.
 * Selection comes in as selectedAccountId and selectedFolder, and each click is handed back
 * through the params callbacks. The caller must supply new params to change what is shown.
 */
package com.meltarix.portal.navigationDrawer.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.meltarix.portal.android.looksui.LooksTheme
import com.meltarix.portal.model.Folder
import com.meltarix.portal.navigationDrawer.compose.DrawerListItemRepresentation
import com.meltarix.portal.navigationDrawer.compose.NavDrawerDivider
import com.meltarix.portal.navigationDrawer.compose.NavDrawerFooterListItem
import com.meltarix.portal.navigationDrawer.compose.NavDrawerHeader
import com.meltarix.portal.navigationDrawer.compose.NavDrawerListItem
import com.meltarix.portal.navigationDrawer.data.DrawerAccountRepresentation
import com.meltarix.portal.navigationDrawer.data.NavigationDrawerFolderRepresentation
import com.meltarix.portal.navigationDrawer.data.NavigationDrawerNonVirtualFolderRepresentation
import com.meltarix.portal.navigationDrawer.data.NavigationDrawerOneInboxFolderRepresentation
import com.meltarix.portal.navigationDrawer.data.NavigationDrawerVirtualFolderRepresentation

import de.web.mobile.android.mail.R

/**
 * Everything the drawer shows and where its clicks go.
 */
data class NavigationDrawerParams(
    val accounts: List<DrawerAccountRepresentation>,
    val selectedAccountId: Long?,
    val folders: List<NavigationDrawerFolderRepresentation>,
    val selectedFolder: Folder?,
    val onAccountClicked: (DrawerAccountRepresentation) -> Unit,
    val onFolderClicked: (NavigationDrawerFolderRepresentation) -> Unit,
    val onSettingsClicked: () -> Unit
)

/**
 * The drawer: header, the accounts, the folders of the selected account (indented by depth) and
 * the settings entry.
 */
@Composable
fun NavigationDrawerFolderList(params: NavigationDrawerParams) {
    /**
     * Every row below reads LooksTheme colors, so the theme wraps the entire column.
     */
    LooksTheme {
        // A scrolling Column composes every row at once, not lazily, which suits the short account
        // and folder lists.
        Column(Modifier.verticalScroll(rememberScrollState())) {
            NavDrawerHeader(R.string.mail_navigation_drawer_title, R.drawable.brand_drawer_logo)
            NavDrawerDivider()
            // An account row is selected when its id equals selectedAccountId, and a null id
            // matches no row. The row is titled by the email, or by the name when the email is
            // empty. Every account uses the default folder icon.
            params.accounts.forEach { account ->
                NavDrawerListItem(
                    account.accountId == params.selectedAccountId,
                    DrawerListItemRepresentation(
                        account.email.ifEmpty { account.name },
                        R.drawable.ic_mail_navigationdrawer_folder_default,
                        account.unreadCount
                    ),
                    { params.onAccountClicked(account) },
                    {}
                )
            }
            NavDrawerDivider()
            // This when covers all three subclasses of the sealed class with no else branch. A new
            // representation subclass therefore fails to compile until it gets a title here.
            params.folders.forEach { folder ->
                val title = when (folder) {
                    is NavigationDrawerVirtualFolderRepresentation -> stringResource(folder.titleRes)
                    is NavigationDrawerNonVirtualFolderRepresentation -> folder.name
                    is NavigationDrawerOneInboxFolderRepresentation -> folder.name
                }
                // Indentation is depth × 16dp, so depth 2 starts 32dp in. The padding sits outside
                // the row, so the highlight and touch area are inset too.
                Box(Modifier.padding(start = (folder.depth * 16).dp)) {
                    // Selection uses Folder equality, meaning the same kind and id. With One
                    // Inbox, the inbox entry carries the mode's selected folder, so it highlights
                    // when that folder is selected.
                    NavDrawerListItem(
                        folder.folder == params.selectedFolder,
                        DrawerListItemRepresentation(title, folder.iconRes, folder.unreadCount),
                        { params.onFolderClicked(folder) },
                        {}
                    )
                }
            }
            NavDrawerDivider()
            // The footer icon has a content description, the settings label, so accessibility
            // services announce it, unlike the decorative images above.
            NavDrawerFooterListItem(R.string.settings_action, params.onSettingsClicked) {
                Icon(
                    painterResource(R.drawable.settings_ic_general_settings),
                    stringResource(R.string.settings_action),
                    Modifier.size(24.dp)
                )
            }
        }
    }
}
