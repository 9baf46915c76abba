/*
 * Reads virtual folder rows and keeps their sync state, and trims the mail_virtual_folder_xref
 * rows that place mails in a virtual folder. A virtual folder is found by local id, by account
 * uuid and remote uid, or by account id and type. Its etag, hidden total count and times are
 * written from values the caller passes. Trimming takes two calls: getXRefIdsBeyondNewest picks
 * the xref rows past the newest keep ones, and deleteXRefs removes them, leaving the mail rows in
 * place.
 */
package com.meltarix.portal.android.database.room.dao

import androidx.room.Dao
import androidx.room.Query
import com.meltarix.portal.android.database.room.entities.VirtualFolderEntity
import kotlinx.coroutines.flow.Flow

@Dao
abstract class VirtualFolderDao : BaseDao<VirtualFolderEntity>() {

    /**
     * Null when no virtual folder has this id.
     */
    @Query("SELECT * FROM virtual_folder WHERE id = :virtualFolderId")
    abstract fun getVirtualFolder(virtualFolderId: Long): VirtualFolderEntity?

    @Query("SELECT * FROM virtual_folder WHERE account_uid = :accountUuid AND remote_uid = :remoteUid LIMIT 1")
    abstract fun getVirtualFolderByRemoteUid(accountUuid: String, remoteUid: String): VirtualFolderEntity?

    @Query("SELECT * FROM virtual_folder WHERE account_uid = :accountUuid")
    abstract fun getVirtualFolders(accountUuid: String): List<VirtualFolderEntity>

    /** The account's virtual folders, kept up to date. */
    @Query("SELECT * FROM virtual_folder WHERE account_id = :accountId ORDER BY id")
    abstract fun getVirtualFoldersForAccountFlow(accountId: Long): Flow<List<VirtualFolderEntity>>

    /**
     * Type is bound as text here, while FolderDao's type is an Int. With several folders of one
     * type, the lowest id is returned.
     */
    @Query("SELECT * FROM virtual_folder WHERE account_id = :accountId AND type = :type ORDER BY id LIMIT 1")
    abstract fun getVirtualFolderForType(accountId: Long, type: String): VirtualFolderEntity?

    @Query("UPDATE virtual_folder SET hidden_total_count = :totalCount, etag = :etag, last_synced = :now WHERE id = :virtualFolderId")
    abstract fun updateFolderData(virtualFolderId: Long, totalCount: Int, etag: String?, now: Long)

    /**
     * Leaves hidden_total_count and last_synced, which updateFolderData writes together,
     * unchanged.
     */
    @Query("UPDATE virtual_folder SET etag = :etag WHERE id = :virtualFolderId")
    abstract fun updateEtag(virtualFolderId: Long, etag: String?)

    /**
     * Clearing the etags of several virtual folders at once; an empty list changes nothing.
     */
    @Query("UPDATE virtual_folder SET etag = NULL WHERE id IN (:virtualFolderIds)")
    abstract fun resetEtags(virtualFolderIds: List<Long>)

    @Query("UPDATE virtual_folder SET last_refreshed = :now WHERE id = :virtualFolderId")
    abstract fun updateLastRefreshed(virtualFolderId: Long, now: Long)

    /**
     * Remote uids of the account's mails that are in any virtual folder, newest first.
     */
    @Query("SELECT remote_mail_uid FROM mail INNER JOIN mail_virtual_folder_xref ON mail.id = mail_virtual_folder_xref.mail_id " +
            "WHERE mail.account_uid = :accountUuid GROUP BY mail.id ORDER BY MAX(mail_virtual_folder_xref.internal_date) DESC")
    /**
     * GROUP BY lists each mail once, ranked by the latest internal_date among its xref rows: a
     * mail in two virtual folders with dates 5 and 9 sorts as 9.
     */
    abstract fun getRemoteMailUidsInVirtualFolders(accountUuid: String): List<String>

    /**
     * Xref ids of the virtual folder after the newest [keep] ones.
     */
    @Query("SELECT id FROM mail_virtual_folder_xref WHERE virtual_folder_id = :virtualFolderId ORDER BY internal_date DESC LIMIT -1 OFFSET :keep")
    abstract fun getXRefIdsBeyondNewest(virtualFolderId: Long, keep: Int): List<Long>

    /**
     * Takes ids from getXRefIdsBeyondNewest, where LIMIT -1 means no limit, so with keep 100 and
     * 130 rows the 30 oldest go; the mails themselves stay in the mail table.
     */
    @Query("DELETE FROM mail_virtual_folder_xref WHERE id IN (:xrefIds)")
    abstract fun deleteXRefs(xrefIds: List<Long>)
}
