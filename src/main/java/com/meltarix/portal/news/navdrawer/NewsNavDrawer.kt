package com.meltarix.portal.news.navdrawer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.meltarix.portal.navigationDrawer.compose.DrawerListItemRepresentation
import com.meltarix.portal.navigationDrawer.compose.NavDrawerDivider
import com.meltarix.portal.navigationDrawer.compose.NavDrawerFooterListItem
import com.meltarix.portal.navigationDrawer.compose.NavDrawerHeader
import com.meltarix.portal.navigationDrawer.compose.NavDrawerListItem
import com.meltarix.portal.navigationDrawer.data.DrawerAccountRepresentation
import com.meltarix.portal.news.categories.NewsCategory

import de.web.mobile.android.mail.R

/**
 * The drawer of the news screen: the account, the news categories (a click reports the category's
 * id) and the settings, help and about entries.
 */
@Composable
fun NewsNavigationDrawer(
    categories: List<NewsCategory>,
    account: DrawerAccountRepresentation,
    onCategorySelected: (String) -> Unit
) {
    val singletons = `ComposableSingletons$NewsNavigationDrawerKt`
    // The column scrolls, so every entry stays reachable when the list is taller than the screen.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        NavDrawerHeader(R.string.news_navigation_drawer_title, R.drawable.brand_drawer_logo)
        // The account row shows its unread count, and a click on it does nothing.
        NavDrawerListItem(
            true,
            DrawerListItemRepresentation(account.email, R.drawable.ic_mail_navigationdrawer_folder_default, account.unreadCount),
            {},
            singletons.noIcon
        )
        NavDrawerDivider()
        // Categories appear in list order, with no unread count, and each reports its own id.
        categories.forEach { category ->
            NavDrawerListItem(
                false,
                DrawerListItemRepresentation(category.title, category.iconRes, 0),
                { onCategorySelected(category.id) },
                singletons.noIcon
            )
        }
        NavDrawerDivider()
        // Footer entries report fixed ids through the category callback, so the receiver must tell
        // them apart from category ids.
        NavDrawerFooterListItem(R.string.settings_action, { onCategorySelected("settings") }, singletons.settingsIcon)
        NavDrawerFooterListItem(R.string.news_help_and_feedback, { onCategorySelected("help") }, singletons.helpAndFeedbackIcon)
        NavDrawerFooterListItem(R.string.news_about_the_app, { onCategorySelected("about") }, singletons.aboutTheAppIcon)
    }
}

