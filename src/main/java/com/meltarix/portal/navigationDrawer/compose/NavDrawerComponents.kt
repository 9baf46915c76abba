/*
 * Reusable Compose pieces for the navigation drawer: a header row, a divider, a folder or account
 * row, and a footer row. Rows are built by the caller from DrawerListItemRepresentation values.
 * The row colors come from LooksTheme, so these composables need an enclosing LooksTheme. The
 * preview wraps the drawer's sample content in that theme.
 */
package com.meltarix.portal.navigationDrawer.compose

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.meltarix.portal.android.looksui.LooksTheme

/**
 * What one drawer entry shows: its title, its icon and its unread count (0 shows none).
 */
data class DrawerListItemRepresentation(
    val title: String,
    @DrawableRes val iconRes: Int,
    val unreadCount: Int
)

/**
 * Draws the logo at 40dp, then a 16dp gap, then the bold title, inside a full-width row with 16dp
 * padding on every side.
 */
@Composable
fun NavDrawerHeader(@StringRes titleRes: Int, @DrawableRes logoRes: Int) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null content description marks the logo as decorative, so accessibility services skip
        // it.
        Image(painterResource(logoRes), null, Modifier.size(40.dp))
        Spacer(Modifier.width(16.dp))
        Text(stringResource(titleRes), fontWeight = FontWeight.Bold)
    }
}

@Composable
fun NavDrawerDivider() {
    // Uses 4dp above and below, so consecutive sections are set slightly apart.
    Divider(Modifier.padding(vertical = 4.dp))
}

/**
 * One folder entry. A selected entry is highlighted; [trailingContent] is drawn after the unread
 * count (an expand arrow, for example).
 */
@Composable
fun NavDrawerListItem(
    isSelected: Boolean,
    item: DrawerListItemRepresentation,
    onClick: () -> Unit,
    trailingContent: @Composable () -> Unit
) {
    // The selected background is the theme's primary color at 12% alpha, and other rows use the
    // surface color. Both are read from LooksTheme.colors, which is why a theme must enclose the
    // row.
    val background = if (isSelected) LooksTheme.colors.primary.copy(alpha = 0.12f) else LooksTheme.colors.surface
    // Modifier order matters here. Background and clickable come before padding, so the highlight
    // and the touch area span the full row width, including the 16dp side insets.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(background)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(painterResource(item.iconRes), null, Modifier.size(24.dp))
        Spacer(Modifier.width(24.dp))
        // weight(1f) lets the title take all leftover width, which pushes the unread count and
        // trailing content to the row's end.
        Text(
            item.title,
            modifier = Modifier.weight(1f),
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
        )
        // A count of 0 or less draws nothing, so rows without unread mail carry no number.
        if (item.unreadCount > 0) {
            Text(item.unreadCount.toString())
        }
        trailingContent()
    }
}

@Composable
fun NavDrawerFooterListItem(@StringRes titleRes: Int, onClick: () -> Unit, icon: @Composable () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        icon()
        Spacer(Modifier.width(24.dp))
        Text(stringResource(titleRes))
    }
}

/**
 * The drawer's header, folders and footer with sample entries.
 */
@Composable
fun NavigationDrawerHeaderPreview() {
    // Supplies the theme the drawer pieces read their colors from.
    LooksTheme {
        `ComposableSingletons$NavigationDrawerComponentsKt`.headerPreview()
    }
}
