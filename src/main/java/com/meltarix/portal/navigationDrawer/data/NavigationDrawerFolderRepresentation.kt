package com.meltarix.portal.navigationDrawer.data

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import com.meltarix.portal.model.Folder

/**
 * One entry of the drawer's folder list.
 */
sealed class NavigationDrawerFolderRepresentation {
    /**
     * The drawer list reads these from every kind; only the title source differs: titleRes or
     * name.
     */
    abstract val folder: Folder
    abstract val type: Int
    abstract val iconRes: Int
    abstract val unreadCount: Int
    /**
     * Nesting level, indented 16dp per level; 0 is top level.
     */
    abstract val depth: Int
}

/** A smart (virtual) folder, titled by a string resource of its type. */
data class NavigationDrawerVirtualFolderRepresentation(
    override val folder: Folder,
    override val type: Int,
    @StringRes val titleRes: Int,
    @DrawableRes override val iconRes: Int,
    override val unreadCount: Int,
    override val depth: Int
) : NavigationDrawerFolderRepresentation()

/** A real (IMAP) folder, titled by its name. */
data class NavigationDrawerNonVirtualFolderRepresentation(
    override val folder: Folder,
    override val type: Int,
    val name: String,
    @DrawableRes override val iconRes: Int,
    override val unreadCount: Int,
    override val depth: Int
) : NavigationDrawerFolderRepresentation()

/** A folder of an account in One Inbox mode, titled by its name. */
data class NavigationDrawerOneInboxFolderRepresentation(
    override val folder: Folder,
    override val type: Int,
    val name: String,
    @DrawableRes override val iconRes: Int,
    override val unreadCount: Int,
    override val depth: Int
) : NavigationDrawerFolderRepresentation()
