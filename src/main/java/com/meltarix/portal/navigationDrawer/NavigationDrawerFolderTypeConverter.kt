package com.meltarix.portal.navigationDrawer

import com.meltarix.portal.navigationDrawer.data.DrawerFolder
import com.meltarix.portal.navigationDrawer.data.NavigationDrawerNonVirtualFolderRepresentation
import com.meltarix.portal.navigationDrawer.data.NavigationDrawerOneInboxFolderRepresentation
import com.meltarix.portal.navigationDrawer.data.NavigationDrawerVirtualFolderRepresentation
import com.meltarix.portal.ui.maillist.oneinbox.FolderTypeConverter

import de.web.mobile.android.mail.R

class NavigationDrawerFolderTypeConverter : FolderTypeConverter() {

    companion object {

        @JvmStatic
        fun getVirtualFolderRepresentation(drawerFolder: DrawerFolder): NavigationDrawerVirtualFolderRepresentation {
            // The sixth argument is always 0, so virtual folders carry no depth and draw
            // unindented.
            return NavigationDrawerVirtualFolderRepresentation(
                drawerFolder.folder,
                drawerFolder.type,
                getSmartInboxStringResForFolderType(drawerFolder.type),
                getIconResForFolderType(drawerFolder.type),
                drawerFolder.unreadCount,
                0
            )
        }

        @JvmStatic
        fun getNonVirtualFolderRepresentation(drawerFolder: DrawerFolder): NavigationDrawerNonVirtualFolderRepresentation {
            // folder types 1, 2 and 3 show no unread count
            val unread = when (drawerFolder.type) {
                1, 2, 3 -> 0
                else -> drawerFolder.unreadCount
            }

            return NavigationDrawerNonVirtualFolderRepresentation(
                drawerFolder.folder,
                drawerFolder.type,
                drawerFolder.name,
                getIconResForFolderType(drawerFolder.type),
                unread,
                drawerFolder.depth
            )
        }

        @JvmStatic
        fun getOneInboxFolderRepresentation(drawerFolder: DrawerFolder): NavigationDrawerOneInboxFolderRepresentation {
            // folder types 1, 2 and 3 show no unread count
            val unread = when (drawerFolder.type) {
                1, 2, 3 -> 0
                else -> drawerFolder.unreadCount
            }

            // This is the same mapping as the non-virtual folder, including depth and the zeroed
            // count.
            return NavigationDrawerOneInboxFolderRepresentation(
                drawerFolder.folder,
                drawerFolder.type,
                drawerFolder.name,
                getIconResForFolderType(drawerFolder.type),
                unread,
                drawerFolder.depth
            )
        }

        /**
         * Only smart inbox types 10, 11, 12, 14 and 17 have a title, and any other type throws, so
         * callers must pass only these to getVirtualFolderRepresentation.
         */
        private fun getSmartInboxStringResForFolderType(folderType: Int): Int {
            return when (folderType) {
                10 -> R.string.navigation_drawer_smart_inbox_newsletter_title
                12 -> R.string.navigation_drawer_smart_inbox_general_title
                14 -> R.string.navigation_drawer_smart_inbox_social_media_title
                11 -> R.string.navigation_drawer_smart_inbox_track_and_trace_title
                17 -> R.string.contracts_category_text
                else -> throw IllegalArgumentException("Unsupported smart inbox folder type: $folderType")
            }
        }
    }
}
