package com.meltarix.portal.android.mail.mailsync.data

import com.meltarix.portal.android.database.room.MailDatabase
import com.meltarix.portal.android.database.room.entities.AttachmentEntity
import com.meltarix.portal.android.database.room.entities.FolderEntity
import com.meltarix.portal.android.database.room.entities.MailEntity
import com.meltarix.portal.android.database.room.entities.MailIdEntity
import com.meltarix.portal.android.database.room.entities.MailVirtualFolderXRefEntity
import com.meltarix.portal.android.database.room.entities.VirtualFolderEntity
import com.meltarix.portal.android.mail.mailsync.response.DiscountOffer
import com.meltarix.portal.model.Folder

/**
 * What the mail sync writes and reads: mails from headers, their attachments and virtual folder
 * links, and the sync points of virtual folders.
 */
class MailSyncRepository(private val database: MailDatabase) {

    private val mailDao = database.mailDao()
    private val xRefDao = database.mailVirtualFolderXRefDao()

    fun runInTransaction(block: () -> Unit) = database.runInTransaction(Runnable { block() })

    fun getMailUidsForAccount(accountUuid: String): List<String> = mailDao.getMailUidsForAccount(accountUuid)

    fun getMailByRemoteUuid(accountUuid: String, remoteUid: String): MailEntity? =
        mailDao.getMailByRemoteUid(accountUuid, remoteUid)

    /**
     * Uids are queried in chunks to stay under SQLite's bind-argument limit, with room left for
     * accountUuid. For example, 2000 uids run as queries of 900, 900 and 200.
     */
    fun getMailsByRemoteUids(accountUuid: String, remoteUids: List<String>): List<MailEntity> =
        remoteUids.chunked(MAX_QUERY_ARGUMENTS).flatMap { mailDao.getMailsByRemoteUids(accountUuid, it) }

    /** Any account's mail with this remote uid. */
    fun getMail(remoteUid: String): MailEntity? = mailDao.getMailByRemoteUid(remoteUid)

    /** Local id of the folder's mail with this remote uid, 0 when there is none. */
    fun getMailId(folder: Folder.ImapFolder, remoteUid: String): Long =
        mailDao.getMailInFolder(folder.folderId, remoteUid)?.id ?: 0L

    fun updateNonSuspend(mail: MailEntity) = mailDao.update(mail)

    fun updateList(mails: List<MailEntity>) = mailDao.updateList(mails)

    /**
     * Inserts the mails, replacing stored rows with the same id. The trusted dialog images,
     * discount offers and schema.org flags (keyed by list position) have no column in the mail
     * table and are not stored.
     */
    fun insertOrReplaceMailsList(
        mails: List<MailEntity>,
        trustedDialogImages: Map<Int, ArrayList<String>>,
        discountOffers: Map<Int, List<DiscountOffer>>,
        schemaOrgEmails: Map<Int, Boolean>
    ) {
        mailDao.insertOrReplace(mails)
    }

    /** Deletes mails with their attachments and virtual folder links. */
    fun deleteMailsByIds(mailIds: List<Long>) {
        // An empty list returns before any transaction is opened.
        if (mailIds.isEmpty()) return
        database.runInTransaction(Runnable {
            // Links and attachments go first, and all three deletes share one transaction. A
            // failure leaves everything as it was, and no link or attachment outlives its mail.
            xRefDao.deleteByMailIds(mailIds.toSet())
            database.attachmentDao().deleteByMailIds(mailIds)
            mailDao.deleteByIds(mailIds)
        })
    }

    fun insertAttachmentListBlocking(attachments: List<AttachmentEntity>) =
        database.attachmentDao().insertOrReplace(attachments)

    fun getVirtualFolders(accountUuid: String): List<VirtualFolderEntity> =
        database.virtualFolderDao().getVirtualFolders(accountUuid)

    /** The real folder with this remote uid. */
    fun getFolder(folderRemoteUid: String): FolderEntity? = database.folderDao().getFolderByRemoteUid(folderRemoteUid)

    fun deleteXRefsByMailIds(mailIds: Set<Long>) = xRefDao.deleteByMailIds(mailIds)

    /**
     * Stores the links; each takes its account, dates, hidden, synced and new state from its
     * mail.
     */
    fun insertOrUpdateXRefs(xRefs: List<MailVirtualFolderXRefEntity>) {
        // One query loads all distinct mails. A link whose mail is not stored is written
        // unchanged.
        val mails = mailDao.getMailsByIds(xRefs.map { it.mailId }.distinct()).associateBy { it.id }
        xRefDao.insertOrUpdateList(xRefs.map { xRef ->
            mails[xRef.mailId]?.let { mail ->
                xRef.copy(
                    accountId = mail.accountId,
                    date = mail.entrySentDate,
                    internalDate = mail.internalDate,
                    isHidden = mail.isHidden,
                    isSynced = if (mail.isSynced) 1 else 0,
                    isNew = mail.isNew
                )
            } ?: xRef
        })
    }

    /** Local ids and remote uids of the folder's mails. */
    fun getMailIdsInFolder(folder: Folder.ImapFolder): List<MailIdEntity> = mailDao.getMailIdsAndUidsInFolder(folder.folderId)

    /** Local ids and remote uids of the virtual folder's synced mails. */
    fun getSyncedMailIds(virtualFolder: Folder.VirtualFolder): List<MailIdEntity> =
        xRefDao.getSyncedMailIds(virtualFolder.folderId)

    /** Those of [remoteUids] whose mails are linked to the virtual folder. */
    fun getMailUidsLinkedTo(virtualFolder: Folder.VirtualFolder, remoteUids: List<String>): List<String> =
        remoteUids.chunked(MAX_QUERY_ARGUMENTS).flatMap { xRefDao.getExistingMailUidsFor(virtualFolder.folderId, it) }

    fun getSyncPointDateMillis(virtualFolder: Folder.VirtualFolder): Long? =
        xRefDao.getSyncPointDateMillis(virtualFolder.folderId)

    /**
     * Passing both hidden states, 0 and 1, counts hidden mails too; the variant above leaves the
     * hidden filter to the DAO's default.
     */
    fun getSyncPointDateMillisIncludingHiddenMails(virtualFolder: Folder.VirtualFolder): Long? =
        xRefDao.getSyncPointDateMillis(virtualFolder.folderId, setOf(0, 1))

    /**
     * A null count from the DAO reads as 0.
     */
    fun getNumberOfSyncedMails(virtualFolder: Folder.VirtualFolder): Int =
        xRefDao.getNumberOfSyncedMails(virtualFolder.folderId) ?: 0

    /** Sets the synced state of the virtual folder's mails from [oldestDate] on to [empty]. */
    suspend fun updateMailsSyncedState(folder: Folder.VirtualFolder, oldestDate: Long, empty: Boolean) =
        xRefDao.updateMailsSyncedStateAfter(folder.folderId, oldestDate, empty)

    private companion object {
        // Kept below SQLite's default limit of 999 bound arguments per statement, so the fixed
        // arguments of each query still fit.
        const val MAX_QUERY_ARGUMENTS = 900
    }
}
