package com.meltarix.portal.navigationDrawer.data

import com.meltarix.portal.model.Folder

/**
 * One folder of an account as the drawer reads it from the database, before the converter turns it
 * into a representation.
 */
data class DrawerFolder(
    val folder: Folder,
    val type: Int,
    val name: String,
    val unreadCount: Int,
    val depth: Int
)
