/*
 * Turns DrawerFolder entries into the three row representations the navigation drawer uses, each
 * built from the folder, its type, a title, an icon resource, an unread count and a depth. All
 * builders are static companion functions. Virtual rows take their title from a fixed string
 * resource per smart inbox type, while the other two take the folder's own name and depth. The
 * icon comes from the shared icon lookup for every kind.
 */
package com.meltarix.portal.navigationDrawer

import com.meltarix.portal.android.mail.types.FolderTypes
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
            // The title is a string resource rather than the folder name, and the depth is always
            // 0. The unread count is passed through even for the types whose count the other
            // builders set to zero. A type outside the five smart inbox types makes this throw
            // IllegalArgumentException.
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
            // drafts, sent and trash show no unread count
            val unread = when (drawerFolder.type) {
                FolderTypes.FOLDER_TYPE_DRAFTS, FolderTypes.FOLDER_TYPE_SENT, FolderTypes.FOLDER_TYPE_TRASH -> 0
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
            // drafts, sent and trash show no unread count
            val unread = when (drawerFolder.type) {
                FolderTypes.FOLDER_TYPE_DRAFTS, FolderTypes.FOLDER_TYPE_SENT, FolderTypes.FOLDER_TYPE_TRASH -> 0
                else -> drawerFolder.unreadCount
            }

            // Builds the same arguments as the non-virtual builder; only the result type differs.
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
         * Maps each of the five smart inbox types to its title string resource; for example, a
         * FOLDER_TYPE_ORDERS folder gets the track and trace title. Any other type throws.
         */
        private fun getSmartInboxStringResForFolderType(folderType: Int): Int {
            return when (folderType) {
                FolderTypes.FOLDER_TYPE_NEWSLETTER -> R.string.navigation_drawer_smart_inbox_newsletter_title
                FolderTypes.FOLDER_TYPE_GENERAL -> R.string.navigation_drawer_smart_inbox_general_title
                FolderTypes.FOLDER_TYPE_SOCIAL_MEDIA -> R.string.navigation_drawer_smart_inbox_social_media_title
                FolderTypes.FOLDER_TYPE_ORDERS -> R.string.navigation_drawer_smart_inbox_track_and_trace_title
                FolderTypes.FOLDER_TYPE_CONTRACTS -> R.string.contracts_category_text
                else -> throw IllegalArgumentException("Unsupported smart inbox folder type: $folderType")
            }
        }
    }
}
