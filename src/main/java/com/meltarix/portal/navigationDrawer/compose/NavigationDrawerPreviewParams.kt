/*
 * Builds sample drawer parameters for previews. It shows one account with an unread count of 3,
 * and one entry of each of two representation kinds: the inbox and a sub folder are non-virtual,
 * and the category is virtual. The sub folder has depth 1, so its indentation shows up in the
 * preview. Each click callback only logs the clicked item through Timber, under one fixed tag.
 */
package com.meltarix.portal.navigationDrawer.compose

import com.meltarix.portal.model.Folder
import com.meltarix.portal.navigationDrawer.data.DrawerAccountRepresentation
import com.meltarix.portal.navigationDrawer.data.NavigationDrawerNonVirtualFolderRepresentation
import com.meltarix.portal.navigationDrawer.data.NavigationDrawerVirtualFolderRepresentation
import com.meltarix.portal.navigationDrawer.ui.NavigationDrawerParams

import de.web.mobile.android.mail.R

import timber.log.Timber

/**
 * Sample drawer content for previews: one account, its inbox (selected), a smart category and a
 * sub folder; clicks only write a debug log.
 */
fun navigationDrawerParamsForPreview(): NavigationDrawerParams {
    // The inbox object serves as both a folder entry and selectedFolder, so the preview shows that
    // row highlighted. Equality by kind and id would match an equal copy as well.
    val inbox = Folder.ImapFolder(1L)
    // In the folder representations the arguments after the folder are type, title or name, icon,
    // unread count and depth. The last value is 1 only for "Projects", which makes it the one
    // indented entry.
    return NavigationDrawerParams(
        accounts = listOf(DrawerAccountRepresentation(1L, "preview-account", "Alex Sample", "alex.sample@mail.example", 3)),
        selectedAccountId = 1L,
        folders = listOf(
            NavigationDrawerNonVirtualFolderRepresentation(inbox, 0, "Inbox", R.drawable.ic_mail_navigationdrawer_folder_inbox, 3, 0),
            NavigationDrawerVirtualFolderRepresentation(
                Folder.VirtualFolder(2L), 10, R.string.navigation_drawer_smart_inbox_newsletter_title,
                R.drawable.ic_mail_navigationdrawer_folder_newsletter, 1, 0
            ),
            NavigationDrawerNonVirtualFolderRepresentation(Folder.ImapFolder(3L), 7, "Projects", R.drawable.ic_mail_navigationdrawer_folder_default, 0, 1)
        ),
        selectedFolder = inbox,
        onAccountClicked = { Timber.tag("NavigationDrawerPreview").d("Account ${it.email} has been clicked!") },
        onFolderClicked = { Timber.tag("NavigationDrawerPreview").d("Folder ${it.folder} has been clicked!") },
        onSettingsClicked = { Timber.tag("NavigationDrawerPreview").d("Settings is clicked!") }
    )
}
