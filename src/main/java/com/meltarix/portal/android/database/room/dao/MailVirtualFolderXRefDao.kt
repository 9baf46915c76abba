/*
 * Reads and writes the rows linking mails to virtual folders, each carrying per-folder state such
 * as hidden, synced, new and the dates used for ordering. Lookups run from a folder id to its
 * mails or remote uids, and from mail ids back to their folders. The listing of visible mails is
 * returned as a Flow, so it emits again when Room sees the queried tables change.
 */
package com.meltarix.portal.android.database.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.meltarix.portal.android.database.room.entities.MailIdEntity
import com.meltarix.portal.android.database.room.entities.MailListEntity
import com.meltarix.portal.android.database.room.entities.MailVirtualFolderXRefEntity
import com.meltarix.portal.android.database.room.entities.VirtualFolderEntity
import kotlinx.coroutines.flow.Flow

/**
 * Room generates the implementation of each abstract query below.
 */
@Dao
abstract class MailVirtualFolderXRefDao: BaseDao<MailVirtualFolderXRefEntity>(){

    /**
     * The parameter is nullable, but in SQL `= NULL` matches no row, so a null id yields an empty
     * list.
     */
    @Query("SELECT mail_id FROM mail_virtual_folder_xref WHERE virtual_folder_id = :virtualFolderId")
    abstract fun getMailIdsForVirtualFolderId(virtualFolderId: Long?): List<Long>

    /**
     * Joins to mail so that remote uids can be compared; for example, passing ["a","b","c"] when
     * only "b" is linked to the folder returns ["b"].
     */
    @Query("""
        SELECT remote_mail_uid FROM mail_virtual_folder_xref 
        INNER JOIN mail ON mail_virtual_folder_xref.mail_id = mail.id
        WHERE mail_virtual_folder_xref.virtual_folder_id =:virtualFolderId
        AND mail.remote_mail_uid IN (:messageUids)
        """)
    abstract fun getExistingMailUidsFor(virtualFolderId: Long, messageUids: List<String>): List<String>

    /**
     * Each filter list is matched with IN, so listOf(true, false) leaves that flag unfiltered and
     * listOf(true) keeps only mails where it is set; an empty list matches nothing.
     */
    @Transaction
    @Query("SELECT * FROM mail INNER JOIN mail_virtual_folder_xref ON mail.id = mail_virtual_folder_xref.mail_id " +
            "WHERE mail_virtual_folder_xref.virtual_folder_id = :virtualFolderId " +
            "AND mail_virtual_folder_xref.is_hidden = 0 " +
            "AND mail.is_unread IN (:isUnread) " +
            "AND mail.has_attachments IN (:hasAttachments) " +
            "AND mail.is_starred IN (:isStarred) " +
            "ORDER BY mail_virtual_folder_xref.date DESC, mail_virtual_folder_xref.id DESC")
    /**
     * Mails with equal link dates are ordered by link id, newest first, which gives a stable
     * order.
     */
    abstract fun getVisibleMailsForVirtualFolder(
        virtualFolderId: Long,
        isUnread: List<Boolean>,
        hasAttachments: List<Boolean>,
        isStarred: List<Boolean>
    ): Flow<List<MailListEntity>>

    @Query("SELECT * FROM mail_virtual_folder_xref WHERE mail_id = :mailId")
    abstract fun getXrefsForMail(mailId: Long): List<MailVirtualFolderXRefEntity>

    /**
     * If no account has this uid, the subquery gives NULL and no row matches, so the result is
     * empty.
     */
    @Query("SELECT * FROM mail_virtual_folder_xref WHERE account_id = (SELECT p_uid FROM account WHERE uid = :accountUuid LIMIT 1)")
    abstract suspend fun getXrefsForAccount(accountUuid: String): List<MailVirtualFolderXRefEntity>

    /**
     * Counts every link of the folder, hidden or not; COUNT always returns a row, so an empty
     * folder gives 0 rather than null.
     */
    @Query("SELECT COUNT(*) FROM mail_virtual_folder_xref WHERE virtual_folder_id = :virtualFolderId")
    abstract fun getNumberOfSyncedMails(virtualFolderId: Long): Int?

    @Query("SELECT internal_date FROM mail_virtual_folder_xref WHERE virtual_folder_id = :virtualFolderId AND is_hidden IN (:isHidden) ORDER BY internal_date ASC limit 1")
    abstract fun getSyncPointDateMillis(virtualFolderId: Long, isHidden: Set<Int> = setOf(0)): Long?

    @Query("UPDATE mail_virtual_folder_xref SET is_synced = :isSynced WHERE virtual_folder_id = :virtualFolderId AND internal_date >= :internalDateBefore")
    abstract suspend fun updateMailsSyncedStateAfter(
        virtualFolderId: Long,
        internalDateBefore: Long,
        isSynced: Boolean
    )

    /**
     * Clears the flag on every link of each mail, in all folders.
     */
    @Query("UPDATE mail_virtual_folder_xref SET is_new = false WHERE mail_id IN (:mailIds)")
    abstract suspend fun updateIsNewForMailsIn(mailIds: List<Long>)

    /**
     * Keeps links whose is_synced value is 1 or 2.
     */
    @Query("SELECT mail.id, remote_mail_uid FROM mail_virtual_folder_xref INNER JOIN mail ON mail.id = mail_virtual_folder_xref.mail_id " +
            "WHERE mail_virtual_folder_xref.virtual_folder_id = :virtualFolderId AND mail_virtual_folder_xref.is_synced IN (1, 2)")
    abstract fun getSyncedMailIds(virtualFolderId: Long): List<MailIdEntity>

    @Query("SELECT virtual_folder.* FROM mail_virtual_folder_xref " +
            "INNER JOIN virtual_folder ON mail_virtual_folder_xref.virtual_folder_id = virtual_folder.id " +
            "WHERE mail_virtual_folder_xref.mail_id = :mailId ")
    /**
     * Returns a list because one mail can be linked to several virtual folders.
     */
    abstract fun getVirtualFolderForMail(mailId: Long): List<VirtualFolderEntity>

    /**
     * Removes every folder link of these mails; the mail rows are not touched by this query.
     */
    @Query("DELETE FROM mail_virtual_folder_xref WHERE mail_id IN (:mailIds)")
    abstract fun deleteByMailIds(mailIds: Set<Long>)

    /**
     * DISTINCT makes a folder shared by several of the mails appear only once.
     */
    @Query("SELECT DISTINCT(virtual_folder_id) FROM mail_virtual_folder_xref  WHERE mail_id IN (:updatedMailIds)")
    abstract fun getVirtualFolderIdsForMailIds(updatedMailIds: List<Long>): List<Long>

    /**
     * With REPLACE, a row that clashes on a key is deleted and the new one is inserted in its
     * place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertOrUpdateList(xRefs: List<MailVirtualFolderXRefEntity>)
}
