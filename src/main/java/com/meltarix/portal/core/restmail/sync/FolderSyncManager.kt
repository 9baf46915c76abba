package com.meltarix.portal.core.restmail.sync

import com.meltarix.portal.account.Preferences
import com.meltarix.portal.android.database.room.entities.VirtualFolderEntity
import com.meltarix.portal.android.lib.RequestException
import com.meltarix.portal.android.mail.mailsync.MailSyncModuleAdapter
import com.meltarix.portal.android.mail.mailsync.repo.VirtualFolderRepository
import com.meltarix.portal.android.mail.mailsync.sync.FolderSync
import com.meltarix.portal.android.mail.mailsync.sync.MailSyncAccount
import com.meltarix.portal.model.Folder
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * The app's entry point to the mail sync: what the mail list calls when a folder opens, on
 * pull-to-refresh and when it is scrolled to its end, and what fetches an account's folder list.
 * A real folder is synced by the base folder sync, a virtual (smart) folder by the smart folder
 * sync.
 */
class FolderSyncManager(
    private val preferences: Preferences,
    private val baseFolderSync: FolderSync,
    private val smartFolderSync: FolderSync,
    private val mailSyncModuleAdapter: MailSyncModuleAdapter,
    private val virtualFolderRepository: VirtualFolderRepository,
    private val backgroundDispatcher: CoroutineDispatcher,
) {

    /**
     * Starts a sync of the account's [folder] and returns at once: the sync runs in the
     * background, one at a time per folder, and writes its result to the database.
     */
    fun sync(accountUuid: String, folder: Folder) {
        // An unknown account uuid ends the call silently: no sync runs and the caller is not told.
        val account = mailSyncAccount(accountUuid) ?: return
        // A folder that is neither real nor virtual has no sync and is skipped.
        val folderSync = folderSyncFor(folder) ?: return
        // preSync decides whether the sync starts at all. When it returns false, sync is never
        // called for this folder.
        if (folderSync.preSync(account, folder)) {
            folderSync.sync(account, folder)
        }
    }

    /** Loads the next page of older mails of the account's [folder]; returns when they are stored. */
    suspend fun loadMore(accountUuid: String, folder: Folder) {
        // Same early returns as sync: an unknown account or folder kind loads nothing.
        val account = mailSyncAccount(accountUuid) ?: return
        val folderSync = folderSyncFor(folder) ?: return
        // Runs on the background dispatcher. The caller stays suspended until the older mails are
        // stored.
        withContext(backgroundDispatcher) { folderSync.loadMore(account, folder) }
    }

    /**
     * Fetches the account's folder list and stores its real and virtual folders; unchanged since
     * the last time, nothing is stored. Returns false when the server could not be reached.
     */
    suspend fun syncFolderList(accountUuid: String): Boolean = withContext(backgroundDispatcher) {
        // An unknown account gives false, the same answer as an unreachable server.
        val account = mailSyncAccount(accountUuid) ?: return@withContext false
        // The stored etag is sent with the request. Null folders in the answer mean the list is
        // unchanged since that etag.
        val (folders, etag) = try {
            mailSyncModuleAdapter.getMailSyncServiceCommunicator(accountUuid)
                .listFolders(mailSyncModuleAdapter.getFoldersEtag(accountUuid))
        } catch (e: RequestException) {
            // Only RequestException is turned into false. Any other exception reaches the caller.
            Timber.w(e, "Folder list could not be loaded")
            return@withContext false
        }
        // Null folders store nothing, the old etag is kept, and the call still counts as a
        // success.
        if (folders != null) {
            mailSyncModuleAdapter.persistNonVirtualFolders(accountUuid, folders.folders.filterNot { it.virtual })
            // A smart folder is named by its type, which SmartHeaderTypeProvider reads from the name.
            folders.folders.filter { it.virtual }.forEach { folder ->
                val stored = virtualFolderRepository.getVirtualFolderEntity(accountUuid, folder.folderIdentifier)
                // The type is preferred over the display name, since the smart folder is
                // recognised by it.
                val name = folder.virtualFolderType ?: folder.name
                // A known virtual folder keeps its id, query, type and etag; only its name and
                // unread count are refreshed. A new one is inserted with id 0.
                virtualFolderRepository.saveVirtualFolder(
                    stored?.copy(name = name, unreadCount = folder.unreadCount) ?: VirtualFolderEntity(
                        id = 0,
                        remoteUid = folder.folderIdentifier,
                        accountUid = accountUuid,
                        accountId = account.accountId,
                        name = name,
                        remoteQuery = folder.remoteQuery.orEmpty(),
                        type = folder.virtualFolderType.orEmpty(),
                        unreadCount = folder.unreadCount,
                        hiddenTotalCount = folder.totalCount,
                        lastVisit = 0,
                        etag = null,
                        syncFlags = 0,
                    )
                )
            }
            mailSyncModuleAdapter.saveSpecialFolders(accountUuid, folders.specialFolders)
            // The etag is saved last. If storing fails before this point, the old etag stays and
            // the next call fetches the full list again.
            mailSyncModuleAdapter.saveFoldersEtag(accountUuid, etag)
        }
        true
    }

    /**
     * Null for an account that is no longer stored.
     */
    private fun mailSyncAccount(accountUuid: String): MailSyncAccount? =
        preferences.getAccount(accountUuid)?.let { MailSyncAccount(it.uuid, it.id) }

    /**
     * Null for any other folder kind; callers then do nothing.
     */
    private fun folderSyncFor(folder: Folder): FolderSync? = when (folder) {
        is Folder.ImapFolder -> baseFolderSync
        is Folder.VirtualFolder -> smartFolderSync
        else -> null
    }
}
