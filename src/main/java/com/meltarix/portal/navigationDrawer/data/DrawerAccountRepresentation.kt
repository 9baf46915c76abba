package com.meltarix.portal.navigationDrawer.data

/**
 * An account as the drawer header shows it.
 */
data class DrawerAccountRepresentation(
    val accountId: Long,
    val uuid: String,
    val name: String,
    val email: String,
    val unreadCount: Int
)
