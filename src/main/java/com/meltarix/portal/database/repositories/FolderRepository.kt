package com.meltarix.portal.database.repositories

import com.meltarix.portal.android.database.room.entities.FolderEntity
import com.meltarix.portal.android.database.room.MailDatabase
import com.meltarix.portal.database.orm.MailFolder
import com.meltarix.portal.model.Folder

/**
 * Real (IMAP) folders, and the etags of the virtual folders that sync resets.
 */
class FolderRepository(private val database: MailDatabase) {

    private val folderDao = database.folderDao()

    /**
     * Null when no folder has this id.
     */
    fun getMailFolder(folder: Folder.ImapFolder): MailFolder? =
        folderDao.getFolder(folder.folderId)?.let { MailFolder.from(it) }

    /** The account's folder of a type (FolderTypes.FOLDER_TYPE_*). */
    fun getMailFolder(accountId: Long, folderType: Int): MailFolder? =
        folderDao.getFolderForType(accountId, folderType)?.let { MailFolder.from(it) }

    /** Stores the server's total count and etag; the folder counts as synced from now on. */
    fun updateFolderData(folder: Folder.ImapFolder, totalCount: Int, etag: String?) =
        folderDao.updateFolderData(folder.folderId, totalCount, etag, System.currentTimeMillis())

    /** The account's stored folder with this remote uid. */
    fun getFolderEntity(accountUuid: String, remoteUid: String): FolderEntity? =
        folderDao.getFolderByRemoteUid(accountUuid, remoteUid)

    /** Adds a new folder (id 0) or stores the changes of a known one. */
    fun saveFolder(folder: FolderEntity) {
        // Id 0 marks a folder that is not stored yet. Any other id must already exist, or the
        // update changes no row.
        if (folder.id == 0L) folderDao.insert(folder) else folderDao.update(folder)
    }

    /**
     * Changes only the etag; the sync times stay as they are.
     */
    fun updateFolderEtag(folder: Folder.ImapFolder, etag: String?) = folderDao.updateEtag(folder.folderId, etag)

    /** Records a sync attempt; a successful one also counts as a refresh. */
    fun updateBaseFolderSyncState(folder: Folder.ImapFolder, successful: Boolean) {
        // One timestamp for both fields, so a successful sync shows equal checked and refreshed
        // times.
        val now = System.currentTimeMillis()
        // Every attempt, failed or not, counts as checked.
        folderDao.updateLastChecked(folder.folderId, now)
        if (successful) {
            folderDao.updateLastRefreshed(folder.folderId, now)
        }
    }

    /** The virtual folders that hold any of the given mails. */
    fun getVirtualFolderIds(mailIds: List<Long>): List<Folder.VirtualFolder> =
        database.mailVirtualFolderXRefDao().getVirtualFolderIdsForMailIds(mailIds).map { Folder.VirtualFolder(it) }

    /** Drops the etags, so the next sync of each virtual folder loads it in full. */
    fun resetVirtualFoldersEtags(virtualFolders: List<Folder.VirtualFolder>) {
        // An empty list skips the database call.
        if (virtualFolders.isNotEmpty()) {
            database.virtualFolderDao().resetEtags(virtualFolders.map { it.folderId })
        }
    }
}
