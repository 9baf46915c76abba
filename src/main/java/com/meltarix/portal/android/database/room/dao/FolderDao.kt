/*
 * Looks up an account's folders and records sync bookkeeping on one folder row: etag, hidden total
 * count, and the last synced, checked and refreshed times. Every time is a now value the caller
 * passes in; none of these queries reads the clock. Folders are found by local id, by account id
 * and type, or by remote uid with or without the account uuid. The two Flow queries emit again
 * whenever the folder table changes.
 */
package com.meltarix.portal.android.database.room.dao

import androidx.room.Dao
import androidx.room.Query
import com.meltarix.portal.android.database.room.entities.FolderEntity
import kotlinx.coroutines.flow.Flow

@Dao
abstract class FolderDao : BaseDao<FolderEntity>() {

    /**
     * Null when no folder has this id.
     */
    @Query("SELECT * FROM folder WHERE id = :folderId")
    abstract fun getFolder(folderId: Long): FolderEntity?

    @Query("SELECT * FROM folder WHERE account_id = :accountId AND type = :type ORDER BY id LIMIT 1")
    abstract fun getFolderForType(accountId: Long, type: Int): FolderEntity?

    /** The account's folders in their sorting order, kept up to date. */
    @Query("SELECT * FROM folder WHERE account_id = :accountId ORDER BY sorting_path, path")
    abstract fun getFoldersForAccountFlow(accountId: Long): Flow<List<FolderEntity>>

    /** Ids of the folders of these types over all accounts, kept up to date. */
    @Query("SELECT id FROM folder WHERE type IN (:types)")
    abstract fun getFolderIdsForTypes(types: List<Int>): Flow<List<Long>>

    /**
     * The remote_uid index is not unique, so with duplicate rows either remote uid lookup returns
     * one match in no fixed order; the overload without an account uuid searches all accounts.
     */
    @Query("SELECT * FROM folder WHERE account_uid = :accountUuid AND remote_uid = :remoteUid LIMIT 1")
    abstract fun getFolderByRemoteUid(accountUuid: String, remoteUid: String): FolderEntity?

    @Query("SELECT * FROM folder WHERE remote_uid = :remoteUid LIMIT 1")
    abstract fun getFolderByRemoteUid(remoteUid: String): FolderEntity?

    @Query("UPDATE folder SET hidden_total_count = :totalCount, etag = :etag, last_synced = :now WHERE id = :folderId")
    abstract fun updateFolderData(folderId: Long, totalCount: Int, etag: String?, now: Long)

    /**
     * Changes only the etag, leaving the count and last_synced that updateFolderData writes
     * together; a null etag clears it.
     */
    @Query("UPDATE folder SET etag = :etag WHERE id = :folderId")
    abstract fun updateEtag(folderId: Long, etag: String?)

    /**
     * These single-column updates change nothing when no folder has the id.
     */
    @Query("UPDATE folder SET last_checked = :now WHERE id = :folderId")
    abstract fun updateLastChecked(folderId: Long, now: Long)

    @Query("UPDATE folder SET last_refreshed = :now WHERE id = :folderId")
    abstract fun updateLastRefreshed(folderId: Long, now: Long)
}
