/*
 * Keeps composable lambdas as properties of one object so the drawer preview can reuse them.
 * headerPreview stacks, in one Column, a header, a divider, three folder items, a second divider
 * and a settings footer. Each item gets one of the icon properties as its last argument, and every
 * click only writes a debug line to Timber under one tag.
 */
package com.meltarix.portal.navigationDrawer.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.web.mobile.android.mail.R
import timber.log.Timber

object `ComposableSingletons$NavigationDrawerComponentsKt` {
    // Empty icon slots for the preview list items
    internal val favoritesIcon: @Composable () -> Unit = {}

    internal val inboxIcon: @Composable () -> Unit = {}

    internal val spamIcon: @Composable () -> Unit = {}

    /**
     * The only icon slot with content draws a 24dp settings drawable. Its content description is
     * the same settings_action string that the footer at the end of headerPreview also receives.
     */
    internal val settingsIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.settings_ic_general_settings),
            stringResource(R.string.settings_action),
            Modifier.size(24.dp)
        )
    }

    // Sample drawer content shown by the header preview
    internal val headerPreview: @Composable () -> Unit = {
        Column {
            NavDrawerHeader(R.string.mail_navigation_drawer_title, R.drawable.brand_drawer_logo)
            NavDrawerDivider()
            NavDrawerListItem(
                false,
                DrawerListItemRepresentation("Favorites", R.drawable.ic_mail_navigationdrawer_folder_favorite, 0),
                { Timber.tag("NavigationDrawerHeaderPreview").d("Item Favourite has been clicked!") },
                favoritesIcon
            )
            // Inbox is the only item given true as its first argument, so it is the only item in
            // the preview in that state.
            NavDrawerListItem(
                true,
                DrawerListItemRepresentation("Inbox", R.drawable.ic_mail_navigationdrawer_folder_inbox, 0),
                { Timber.tag("NavigationDrawerHeaderPreview").d("Item Inbox has been clicked!") },
                inboxIcon
            )
            NavDrawerListItem(
                false,
                DrawerListItemRepresentation("Spam", R.drawable.ic_mail_navigationdrawer_folder_spam, 0),
                { Timber.tag("NavigationDrawerHeaderPreview").d("Item Spam has been clicked!") },
                spamIcon
            )
            NavDrawerDivider()
            NavDrawerFooterListItem(
                R.string.settings_action,
                { Timber.tag("NavigationDrawerHeaderPreview").d("Settings is clicked!") },
                settingsIcon
            )
        }
    }
}
