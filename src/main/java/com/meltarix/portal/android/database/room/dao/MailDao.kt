/*
 * Queries and changes the mail table for sync, preview download and the mail list. Rows are found
 * by local id, by remote uid within an account or folder, or through the virtual folder
 * cross-reference join. Results come from blocking calls, a suspend call, or Flows that emit again
 * when the table changes. Sync code marks mails synced from a date on, counts them, finds the
 * oldest date and picks ids past the newest ones to trim. Preview download reads mails whose
 * preview is missing and writes it with updatePreview. updatePreview sets preview_downloaded, so
 * the mail is not picked again.
 */
package com.meltarix.portal.android.database.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.meltarix.portal.android.database.room.entities.MailEntity
import com.meltarix.portal.android.database.room.entities.MailListEntity
import com.meltarix.portal.android.database.room.entities.MailIdEntity
import kotlinx.coroutines.flow.Flow

@Dao
abstract class MailDao : BaseDao<MailEntity>() {

    /**
     * The blocking, suspend and Flow variants run the same query; the Flow emits null while no row
     * has the id.
     */
    @Query("SELECT * FROM mail WHERE id = :mailId")
    abstract fun getMailBlocking(mailId: Long): MailEntity?

    @Query("SELECT * FROM mail WHERE id = :mailId")
    abstract suspend fun getMail(mailId: Long): MailEntity?

    @Query("SELECT * FROM mail WHERE id = :mailId")
    abstract fun getMailFlow(mailId: Long): Flow<MailEntity?>

    /**
     * Uids of the account's mails in every folder, in no set order.
     */
    @Query("SELECT remote_mail_uid FROM mail WHERE account_uid = :accountUuid")
    abstract fun getMailUidsForAccount(accountUuid: String): List<String>

    /**
     * The index on account_uid and remote_mail_uid serves this lookup. It is not unique, so LIMIT
     * 1 returns one of several matching rows.
     */
    @Query("SELECT * FROM mail WHERE account_uid = :accountUuid AND remote_mail_uid = :remoteUid LIMIT 1")
    abstract fun getMailByRemoteUid(accountUuid: String, remoteUid: String): MailEntity?

    @Query("SELECT * FROM mail WHERE remote_mail_uid = :remoteUid LIMIT 1")
    abstract fun getMailByRemoteUid(remoteUid: String): MailEntity?

    @Query("SELECT * FROM mail WHERE account_uid = :accountUuid AND remote_mail_uid IN (:remoteUids)")
    abstract fun getMailsByRemoteUids(accountUuid: String, remoteUids: List<String>): List<MailEntity>

    /**
     * Scoped to one folder rather than a whole account.
     */
    @Query("SELECT * FROM mail WHERE folder_id = :folderId AND remote_mail_uid = :remoteUid LIMIT 1")
    abstract fun getMailInFolder(folderId: Long, remoteUid: String): MailEntity?

    @Query("SELECT * FROM mail WHERE id IN (:mailIds)")
    abstract fun getMailsByIds(mailIds: List<Long>): List<MailEntity>

    /**
     * REPLACE deletes a row whose id clashes and inserts the new one; an entity with id 0 gets a
     * generated id. Row ids come back in list order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertOrReplace(mails: List<MailEntity>): List<Long>

    /**
     * An empty list deletes nothing; related attachment and xref rows are removed only by their
     * own DAOs.
     */
    @Query("DELETE FROM mail WHERE id IN (:mailIds)")
    abstract fun deleteByIds(mailIds: List<Long>)

    /**
     * Ids of every mail of the folder, in no set order.
     */
    @Query("SELECT id FROM mail WHERE folder_id = :folderId")
    abstract fun getMailIdsInFolder(folderId: Long): List<Long>

    /**
     * Each MailIdEntity holds only these two columns.
     */
    @Query("SELECT id, remote_mail_uid FROM mail WHERE folder_id = :folderId")
    abstract fun getMailIdsAndUidsInFolder(folderId: Long): List<MailIdEntity>

    /** Mails of the folder whose text body was not downloaded yet, newest first. */
    @Query("SELECT * FROM mail WHERE folder_id = :folderId AND preview_downloaded = 0 AND mail_body_uri IS NOT NULL ORDER BY internal_date DESC LIMIT :limit")
    abstract fun getMailsWithoutPreview(folderId: Long, limit: Int): List<MailEntity>

    /** Mails of the virtual folder whose text body was not downloaded yet, newest first. */
    @Query("SELECT mail.* FROM mail INNER JOIN mail_virtual_folder_xref ON mail.id = mail_virtual_folder_xref.mail_id " +
            "WHERE mail_virtual_folder_xref.virtual_folder_id = :virtualFolderId AND mail.preview_downloaded = 0 " +
            "AND mail.mail_body_uri IS NOT NULL ORDER BY mail.internal_date DESC LIMIT :limit")
    /**
     * Like getMailsWithoutPreview, but mails are selected through their xref rows to the virtual
     * folder. Mails without a mail_body_uri are left out.
     */
    abstract fun getVirtualFolderMailsWithoutPreview(virtualFolderId: Long, limit: Int): List<MailEntity>

    /**
     * Setting preview_downloaded to 1 removes the mail from both WithoutPreview queries.
     */
    @Query("UPDATE mail SET preview = :preview, text_body = :textBody, preview_downloaded = 1 WHERE id = :mailId")
    abstract fun updatePreview(mailId: Long, preview: String, textBody: String)

    /**
     * Counts only rows with is_synced = 1, the flag that updateMailsSyncedState sets.
     */
    @Query("SELECT COUNT(*) FROM mail WHERE account_uid = :accountUuid AND folder_id = :folderId AND is_synced = 1")
    abstract fun getNumberOfSyncedMails(accountUuid: String, folderId: Long): Int

    /**
     * Internal date of the oldest mail of the folder whose is_hidden is one of [isHidden].
     */
    @Query("SELECT internal_date FROM mail WHERE account_uid = :accountUuid AND folder_id = :folderId AND is_hidden IN (:isHidden) ORDER BY internal_date ASC LIMIT 1")
    abstract fun getSyncPointDateMillis(accountUuid: String, folderId: Long, isHidden: Set<Int>): Long?

    /**
     * Newest first.
     */
    @Query("SELECT remote_mail_uid FROM mail WHERE folder_id = :folderId AND account_id = :accountId ORDER BY internal_date DESC")
    abstract fun getRemoteMailUids(folderId: Long, accountId: Long): List<String>

    /**
     * Affects every mail of the folder with internal_date at or after the date: with 1000, a mail
     * at 1000 changes and one at 999 does not; the account is not checked.
     */
    @Query("UPDATE mail SET is_synced = :isSynced WHERE folder_id = :folderId AND internal_date >= :internalDate")
    abstract fun updateMailsSyncedState(folderId: Long, internalDate: Long, isSynced: Boolean)

    /**
     * Uses the same date bound as updateMailsSyncedState, and the boolean is bound as 1 or 0.
     */
    @Query("SELECT id FROM mail WHERE folder_id = :folderId AND internal_date >= :internalDate AND is_synced = :isSynced")
    abstract fun getMailIdsBySyncedState(folderId: Long, internalDate: Long, isSynced: Boolean): List<Long>

    /**
     * Ids of the folder's mails after the newest [keep] ones.
     */
    @Query("SELECT id FROM mail WHERE account_uid = :accountUuid AND folder_id = :folderId ORDER BY internal_date DESC LIMIT -1 OFFSET :keep")
    abstract fun getMailIdsBeyondNewest(accountUuid: String, folderId: Long, keep: Int): List<Long>

    /**
     * Visible mails of the given folders as a mail list shows them, newest first; each filter
     * list holds the values that pass (both for no filter).
     */
    @Transaction
    @Query("SELECT * FROM mail WHERE folder_id IN (:folderIds) AND is_hidden = 0 " +
            "AND is_unread IN (:isUnread) AND has_attachments IN (:hasAttachments) AND is_starred IN (:isStarred) " +
            "ORDER BY date DESC, id DESC")
    abstract fun getVisibleMailsForFolders(
        folderIds: List<Long>,
        isUnread: List<Boolean>,
        hasAttachments: List<Boolean>,
        isStarred: List<Boolean>
    ): Flow<List<MailListEntity>>

    /**
     * Matches the account by local id rather than uuid, and keeps only mails flagged new, unread
     * and not hidden.
     */
    @Query("SELECT * FROM mail WHERE account_id = :accountId AND is_new = 1 AND is_unread = 1 AND is_hidden = 0 ORDER BY internal_date DESC")
    abstract fun getNewUnreadMails(accountId: Long): List<MailEntity>
}
