/*
 * Builds the drawer's folder entries for one account as a Flow. For the unified account it emits
 * one fixed list once. For any other account it combines the real-folder and virtual-folder flows
 * from the database and rebuilds the whole list on each emission. Entries keep the real folders'
 * order. In the Classical mode the smart categories are slotted in right after the inbox, and all
 * favorites virtual folders are appended at the end. The categories mode is fixed per call, so a
 * mode change needs a new call and a new flow.
 */
package com.meltarix.portal.navigationDrawer

import android.content.Context

import com.meltarix.portal.account.Preferences
import com.meltarix.portal.android.database.room.MailDatabase
import com.meltarix.portal.android.database.room.entities.FolderEntity
import com.meltarix.portal.android.database.room.entities.VirtualFolderEntity
import com.meltarix.portal.android.mail.types.FolderTypes
import com.meltarix.portal.model.Folder
import com.meltarix.portal.navigationDrawer.data.DrawerFolder
import com.meltarix.portal.navigationDrawer.data.NavigationDrawerFolderRepresentation
import com.meltarix.portal.navigationDrawer.ui.CategoriesMode
import com.meltarix.portal.ui.maillist.view.CategoryNavigationHelper

import de.web.mobile.android.mail.R

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf

/**
 * The drawer's folder list of an account, kept up to date from the mail database: its real
 * folders in their order and, in the classical mode with categories shown and expanded, its smart
 * categories after the inbox. In One Inbox mode the inbox entry opens the general category. The
 * unified account lists only the unified inbox.
 */
class NavigationDrawerFolderProvider(
    private val context: Context,
    private val mailDatabase: MailDatabase,
    private val preferences: Preferences,
    private val categoryNavigationHelper: CategoryNavigationHelper
) {

    fun getDrawerFolders(accountId: Long, categoriesMode: CategoriesMode?): Flow<List<NavigationDrawerFolderRepresentation>> {
        // The unified account has no folder rows to watch, so it gets a single-emission flow whose
        // unread count and depth are both 0.
        if (accountId == UNIFIED_ACCOUNT_ID) {
            val unifiedInbox = DrawerFolder(
                Folder.ImapFolder(FolderTypes.UNIFIED_INBOX_FOLDER_ID),
                FolderTypes.FOLDER_TYPE_UNIFIED_INBOX,
                context.getString(R.string.navigation_drawer_unified_inbox),
                0,
                0
            )
            return flowOf(listOf(NavigationDrawerFolderTypeConverter.getNonVirtualFolderRepresentation(unifiedInbox)))
        }
        // combine waits until both DAO flows have emitted once, then recomputes on any later
        // emission from either of them.
        return combine(
            mailDatabase.folderDao().getFoldersForAccountFlow(accountId),
            mailDatabase.virtualFolderDao().getVirtualFoldersForAccountFlow(accountId)
        ) { folders, virtualFolders -> toRepresentations(accountId, categoriesMode, folders, virtualFolders) }
    }

    private fun toRepresentations(
        accountId: Long,
        categoriesMode: CategoriesMode?,
        folders: List<FolderEntity>,
        virtualFolders: List<VirtualFolderEntity>
    ): List<NavigationDrawerFolderRepresentation> {
        // The list is built in a fixed order: each real folder in DAO order, with categories right
        // after an inbox when they apply, and favorites last.
        val result = mutableListOf<NavigationDrawerFolderRepresentation>()
        // Depth is the count of '/' in the folder path, so "Inbox/Work/Old" gets depth 2, and the
        // list indents it by that much.
        folders.forEach { entity ->
            val drawerFolder = DrawerFolder(entity.toImapFolder(), entity.type, entity.name, entity.unreadMailCount, entity.path.count { it == '/' })
            // A null mode is handled like the Classical mode here. It yields plain non-virtual
            // entries and never adds categories, because the check below needs Classical.
            when (categoriesMode) {
                is CategoriesMode.OneInbox -> {
                    // In One Inbox mode every folder becomes a One Inbox entry, but only the inbox
                    // has its folder replaced, by the mode's selectedFolder. Clicking the inbox
                    // then opens that folder, and the highlight matches it.
                    val folder = if (entity.type == FolderTypes.FOLDER_TYPE_INBOX) {
                        drawerFolder.copy(folder = categoriesMode.selectedFolder)
                    } else {
                        drawerFolder
                    }
                    result.add(NavigationDrawerFolderTypeConverter.getOneInboxFolderRepresentation(folder))
                }
                else -> result.add(NavigationDrawerFolderTypeConverter.getNonVirtualFolderRepresentation(drawerFolder))
            }
            // Categories need all three conditions: Classical mode, showCategories and
            // categoriesExpanded. If the DAO returns more than one inbox-type folder, the
            // categories are inserted after each of them.
            if (entity.type == FolderTypes.FOLDER_TYPE_INBOX &&
                categoriesMode is CategoriesMode.Classical && categoriesMode.showCategories && categoriesMode.categoriesExpanded
            ) {
                result.addAll(categories(accountId, virtualFolders))
            }
        }
        // Favorites are typed as FOLDER_TYPE_FAVORITES and shown with a localized title rather
        // than the entity name. They are added whatever the mode, and always at depth 0.
        virtualFolders.filter { it.type == FolderTypes.VIRTUAL_FOLDER_TYPE_FAVORITES }.forEach { favorites ->
            result.add(
                NavigationDrawerFolderTypeConverter.getNonVirtualFolderRepresentation(
                    DrawerFolder(favorites.toVirtualFolder(), FolderTypes.FOLDER_TYPE_FAVORITES, context.getString(R.string.navigation_drawer_favorites), favorites.unreadCount, 0)
                )
            )
        }
        return result
    }

    /**
     * Gives the account's categories in the order of the helper's type list, pairing each type
     * with the first virtual folder whose smart type converts to it.
     */
    private fun categories(accountId: Long, virtualFolders: List<VirtualFolderEntity>): List<NavigationDrawerFolderRepresentation> {
        // An account missing from Preferences yields no categories, while the inbox and the other
        // folders are still listed.
        val account = preferences.getAccount(accountId) ?: return emptyList()
        // mapNotNull drops a category type that has no matching virtual folder, so the list
        // shrinks rather than showing an empty entry.
        return categoryNavigationHelper.getCategoryFolderTypes(account).mapNotNull { type ->
            virtualFolders.firstOrNull { FolderTypes.convertSmartFolderTypeToFolderType(it.type) == type }?.let { entity ->
                NavigationDrawerFolderTypeConverter.getVirtualFolderRepresentation(
                    DrawerFolder(entity.toVirtualFolder(), type, entity.name, entity.unreadCount, 0)
                )
            }
        }
    }

    companion object {
        /**
         * getDrawerFolders compares the account id against this sentinel to choose the unified
         * branch.
         */
        const val UNIFIED_ACCOUNT_ID = -100L
    }
}
