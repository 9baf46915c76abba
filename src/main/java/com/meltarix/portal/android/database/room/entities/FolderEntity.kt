/*
 * Stores one IMAP folder of an account with its unread and hidden totals, sync flags, etag and
 * timestamps. It is indexed for lookups by account id and by remote uid. The account is kept both
 * as uuid and as local id, and FolderDao uses each in different queries. account_id serves the
 * type and list queries, and account_uid the remote uid lookup. sorting_path, then path, gives the
 * order in which folders are listed.
 */
package com.meltarix.portal.android.database.room.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.meltarix.portal.model.Folder

/**
 * One row of the folder table: a real (IMAP) folder of an account.
 */
@Entity(tableName = "folder", indices = [Index("account_id"), Index("remote_uid")])
data class FolderEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") val id: Long,
    @ColumnInfo(name = "remote_uid") val remoteUid: String,
    @ColumnInfo(name = "account_uid") val accountUid: String,
    @ColumnInfo(name = "account_id") val accountId: Long,
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "path") val path: String,
    @ColumnInfo(name = "type") val type: Int,
    @ColumnInfo(name = "unread_mail_count") val unreadMailCount: Int,
    @ColumnInfo(name = "hidden_total_count") val hiddenTotalCount: Int,
    @ColumnInfo(name = "delete_flag") val delete: Boolean,
    @ColumnInfo(name = "last_checked") val lastChecked: Long,
    @ColumnInfo(name = "last_refreshed") val lastRefreshed: Long,
    @ColumnInfo(name = "all_loaded_count") val allLoadedCount: Int,
    @ColumnInfo(name = "loaded_completed_infinity") val loadedCompletedInfinity: Boolean,
    @ColumnInfo(name = "sorting_path") val sortingPath: String?,
    @ColumnInfo(name = "etag") val etag: String?,
    @ColumnInfo(name = "sync_flags") val syncFlags: Int,
    @ColumnInfo(name = "last_synced") val lastSynced: Long
) {
    /**
     * Only the local id goes into the ImapFolder; the rest of the row is left out.
     */
    fun toImapFolder(): Folder.ImapFolder = Folder.ImapFolder(id)
}
