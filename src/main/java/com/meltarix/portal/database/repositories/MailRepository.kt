package com.meltarix.portal.database.repositories

import com.meltarix.portal.android.database.room.MailDatabase
import com.meltarix.portal.android.database.room.entities.MailEntity
import com.meltarix.portal.database.orm.ExtendedMail
import com.meltarix.portal.database.orm.Mail
import com.meltarix.portal.model.Folder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Mails of real (IMAP) folders: what the folder sync and the mail view read and change.
 */
class MailRepository(private val database: MailDatabase) {

    /**
     * The mail DAO is taken once from the database.
     */
    private val mailDao = database.mailDao()

    /**
     * Emits null once the mail is deleted.
     */
    fun getMailFlow(mailId: Long): Flow<Mail?> = mailDao.getMailFlow(mailId).map { it?.let(::toMail) }

    suspend fun getMail(mailId: Long): Mail? = mailDao.getMail(mailId)?.let(::toMail)

    fun getMailBlocking(mailId: Long): Mail? = mailDao.getMailBlocking(mailId)?.let(::toMail)

    fun getMail(folder: Folder.ImapFolder, remoteUid: String): Mail? =
        mailDao.getMailInFolder(folder.folderId, remoteUid)?.let(::toMail)

    fun getNumberOfSyncedMails(accountUuid: String, folder: Folder.ImapFolder): Int =
        mailDao.getNumberOfSyncedMails(accountUuid, folder.folderId)

    /** Internal date of the oldest visible mail of the folder, null for a folder without one. */
    fun getSyncPointDateMillis(accountUuid: String, folder: Folder.ImapFolder): Long? =
        mailDao.getSyncPointDateMillis(accountUuid, folder.folderId, setOf(0))

    /** Internal date of the oldest mail of the folder, hidden or not. */
    fun getSyncPointDateMillisIncludingHiddenMails(accountUuid: String, folder: Folder.ImapFolder): Long? =
        mailDao.getSyncPointDateMillis(accountUuid, folder.folderId, setOf(0, 1))

    /** Remote uids of the folder's mails, newest first. */
    fun getRemoteMailUids(folder: Folder.ImapFolder, accountId: Long): List<String> =
        mailDao.getRemoteMailUids(folder.folderId, accountId)

    /** Sets the synced state of the folder's mails from [internalDate] on. */
    fun updateMailsSyncedState(folder: Folder.ImapFolder, internalDate: Long, synced: Boolean) =
        mailDao.updateMailsSyncedState(folder.folderId, internalDate, synced)

    /** Ids of the folder's mails from [internalDate] on that have the given synced state. */
    fun getMailsBySyncedState(folder: Folder.ImapFolder, internalDate: Long, synced: Boolean): List<Long> =
        mailDao.getMailIdsBySyncedState(folder.folderId, internalDate, synced)

    /** Mails of the folder (real or virtual) whose text body was not downloaded yet, newest first. */
    fun getMailsWithoutTextBody(folder: Folder, limit: Int): List<MailEntity> = when (folder) {
        is Folder.VirtualFolder -> mailDao.getVirtualFolderMailsWithoutPreview(folder.folderId, limit)
        else -> mailDao.getMailsWithoutPreview(folder.folderId, limit)
    }

    /** Stores a mail's downloaded text body and its preview. */
    fun updateTextBody(mailId: Long, preview: String, textBody: String) = mailDao.updatePreview(mailId, preview, textBody)

    fun deleteAllMailsInFolder(folder: Folder.ImapFolder) {
        // In one transaction, so the ids read and the deletion match, and a failure deletes
        // nothing.
        database.runInTransaction(Runnable { deleteMails(mailDao.getMailIdsInFolder(folder.folderId)) })
    }

    /**
     * Keeps the newest [maxMailsToKeep] mails of the folder and deletes the others. Returns the
     * virtual folders that held deleted mails, as their contents changed.
     */
    fun removeRemovableMessagesOutsideOfSyncInterval(
        accountUuid: String,
        folder: Folder.ImapFolder,
        maxMailsToKeep: Int
    ): List<Folder.VirtualFolder> = database.runInTransaction<List<Folder.VirtualFolder>> {
        // Ids of the mails beyond the newest maxMailsToKeep. Example: 120 mails with 100 to keep
        // gives the 20 oldest.
        val mailIds = mailDao.getMailIdsBeyondNewest(accountUuid, folder.folderId, maxMailsToKeep)
        if (mailIds.isEmpty()) {
            emptyList()
        } else {
            // Read before deleting, because deleteMails removes the links this lookup needs.
            val virtualFolders = database.mailVirtualFolderXRefDao().getVirtualFolderIdsForMailIds(mailIds)
                .map { Folder.VirtualFolder(it) }
            deleteMails(mailIds)
            virtualFolders
        }
    }

    /** New unread mails of the account, newest first, as notifications show them. */
    fun getNewMailsForNotification(accountId: Long): List<ExtendedMail> =
        mailDao.getNewUnreadMails(accountId).map { mail ->
            ExtendedMail(
                id = mail.id,
                subject = mail.subject,
                from = mail.emailFrom,
                date = mail.entrySentDate,
                sender = mail.sender,
                preview = mail.preview,
                pgpType = mail.pgpType,
                folderId = mail.folderId,
                folderType = database.folderDao().getFolder(mail.folderId)?.type ?: FOLDER_TYPE_UNKNOWN,
                accountId = mail.accountId,
                isTrusted = mail.isTrusted,
                trustedLogoId = mail.trustedLogoId,
                trustedCheckId = mail.trustedCheckId,
                trustedLogoUri = mail.trustedLogoUri
            )
        }

    /** Deletes mails with their attachments and virtual folder links. */
    internal fun deleteMails(mailIds: List<Long>) {
        // An empty list returns at once, without touching the database.
        if (mailIds.isEmpty()) return
        // Links and attachments are removed before the mails themselves.
        database.mailVirtualFolderXRefDao().deleteByMailIds(mailIds.toSet())
        database.attachmentDao().deleteByMailIds(mailIds)
        mailDao.deleteByIds(mailIds)
    }

    /**
     * One extra attachment query per mail, to tell whether it has inline images.
     */
    internal fun toMail(entity: MailEntity): Mail =
        Mail.from(entity, database.attachmentDao().hasInlineImages(entity.id))

    private companion object {
        // Folder type used when a new mail's folder is no longer stored.
        const val FOLDER_TYPE_UNKNOWN = 6
    }
}
