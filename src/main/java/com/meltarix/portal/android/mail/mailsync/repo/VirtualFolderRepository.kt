package com.meltarix.portal.android.mail.mailsync.repo

import com.meltarix.portal.android.database.room.MailDatabase
import com.meltarix.portal.android.database.room.entities.FolderEntity
import com.meltarix.portal.android.database.room.entities.MailListEntity
import com.meltarix.portal.android.database.room.entities.VirtualFolderEntity
import com.meltarix.portal.android.mail.types.FolderTypes
import com.meltarix.portal.model.Folder
import kotlinx.coroutines.flow.first

/**
 * Virtual (smart) folders: their rows, their mails and their sync state.
 */
class VirtualFolderRepository(private val database: MailDatabase) {

    /**
     * Both DAOs are taken from the database once, when the repository is built, and reused for
     * every call.
     */
    private val virtualFolderDao = database.virtualFolderDao()
    private val xRefDao = database.mailVirtualFolderXRefDao()

    fun getVirtualFolder(virtualFolder: Folder.VirtualFolder): VirtualFolderEntity? =
        virtualFolderDao.getVirtualFolder(virtualFolder.folderId)

    /** The account's virtual folder of a folder type (FolderTypes.FOLDER_TYPE_*), if it has one. */
    fun getVirtualFolderBlocking(accountId: Long, folderType: Int): Folder.VirtualFolder? =
        FolderTypes.FOLDER_TYPE_TO_NAME[folderType]
            ?.let { virtualFolderDao.getVirtualFolderForType(accountId, it) }
            ?.toVirtualFolder()

    /**
     * The links come from the mail-to-virtual-folder cross-reference table. The list is empty when
     * the mail is in no virtual folder.
     */
    fun getVirtualFoldersForMail(mailId: Long): List<VirtualFolderEntity> = xRefDao.getVirtualFolderForMail(mailId)

    /**
     * Which link comes first is set by the DAO's query order.
     */
    fun getFirstVirtualFolderForMail(mailId: Long): VirtualFolderEntity? = getVirtualFoldersForMail(mailId).firstOrNull()

    /** The account's real folder with this remote uid. */
    fun getMailFolder(accountUuid: String, remoteUid: String): FolderEntity? =
        database.folderDao().getFolderByRemoteUid(accountUuid, remoteUid)

    /** The account's stored virtual folder with this remote uid. */
    fun getVirtualFolderEntity(accountUuid: String, remoteUid: String): VirtualFolderEntity? =
        virtualFolderDao.getVirtualFolderByRemoteUid(accountUuid, remoteUid)

    /** Adds a new virtual folder (id 0) or stores the changes of a known one. */
    fun saveVirtualFolder(virtualFolder: VirtualFolderEntity) {
        // Id 0 marks a row that is not stored yet. Any other id goes to update, so that row must
        // already exist.
        if (virtualFolder.id == 0L) virtualFolderDao.insert(virtualFolder) else virtualFolderDao.update(virtualFolder)
    }

    /**
     * The DAO gives null when there is nothing to count, and that is reported as 0.
     */
    fun getNumberOfSyncedMails(virtualFolder: Folder.VirtualFolder): Int =
        xRefDao.getNumberOfSyncedMails(virtualFolder.folderId) ?: 0

    /** Remote uids of the account's mails in virtual folders, newest first. */
    fun getRemoteMailUuids(accountUuid: String): List<String> = virtualFolderDao.getRemoteMailUidsInVirtualFolders(accountUuid)

    /**
     * Visible mails of the virtual folder, newest first. [filters] are mail filter names: a name
     * with UNREAD keeps unread mails, with STAR starred ones, with ATTACHMENT those with
     * attachments; no filter keeps all.
     */
    suspend fun getMails(virtualFolder: Folder.VirtualFolder, filters: Set<String>): List<MailListEntity> {
        // Gives the values a flag may take. It is [true] when any filter name contains the word,
        // in any case, and [true, false] otherwise, which does not restrict. Example: filters
        // {"star"} give isStarred [true] and [true, false] for the other two flags.
        fun only(word: String) = if (filters.any { it.uppercase().contains(word) }) listOf(true) else listOf(true, false)
        // first() takes the current result of the query once instead of observing it, which is why
        // this suspends.
        return xRefDao.getVisibleMailsForVirtualFolder(
            virtualFolder.folderId,
            isUnread = only("UNREAD"),
            hasAttachments = only("ATTACHMENT"),
            isStarred = only("STAR")
        ).first()
    }

    /** Unlinks all but the newest [maxMailsToKeep] mails from the virtual folder. */
    fun removeRemovableMessagesOutsideOfSyncInterval(virtualFolder: Folder.VirtualFolder, maxMailsToKeep: Int) {
        // Example: with 80 linked mails and maxMailsToKeep 50, this returns the links of the 30
        // oldest mails. Only links are removed here, never mail rows.
        val xRefIds = virtualFolderDao.getXRefIdsBeyondNewest(virtualFolder.folderId, maxMailsToKeep)
        if (xRefIds.isNotEmpty()) {
            virtualFolderDao.deleteXRefs(xRefIds)
        }
    }

    /** Stores the server's total count and etag; the folder counts as synced from now on. */
    fun updateFolderData(virtualFolder: Folder.VirtualFolder, continuationToken: Int, etag: String?) =
        virtualFolderDao.updateFolderData(virtualFolder.folderId, continuationToken, etag, System.currentTimeMillis())

    fun updateFolderEtag(virtualFolder: Folder.VirtualFolder, etag: String?) =
        virtualFolderDao.updateEtag(virtualFolder.folderId, etag)

    /** Records a sync attempt; only a successful one counts as a refresh. */
    fun updateBaseFolderSyncState(virtualFolder: Folder.VirtualFolder, successful: Boolean) {
        // A failed attempt leaves lastRefreshed at the time of the last successful sync.
        if (successful) {
            virtualFolderDao.updateLastRefreshed(virtualFolder.folderId, System.currentTimeMillis())
        }
    }
}
