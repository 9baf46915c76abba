package com.meltarix.portal.android.database.room.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.meltarix.portal.model.Folder

/**
 * One row of the virtual_folder table: a smart folder of an account, filled by a server query.
 * [type] is the smart folder type text (see FolderTypes.SMART_FOLDER_TYPE_*).
 */
@Entity(tableName = "virtual_folder", indices = [Index("account_id")])
data class VirtualFolderEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") val id: Long,
    @ColumnInfo(name = "remote_uid") val remoteUid: String,
    @ColumnInfo(name = "account_uid") val accountUid: String,
    @ColumnInfo(name = "account_id") val accountId: Long,
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "remote_query") val remoteQuery: String,
    @ColumnInfo(name = "type") val type: String,
    @ColumnInfo(name = "unread_count") val unreadCount: Int,
    @ColumnInfo(name = "hidden_total_count") val hiddenTotalCount: Int,
    @ColumnInfo(name = "last_visit") val lastVisit: Long,
    @ColumnInfo(name = "etag") val etag: String?,
    @ColumnInfo(name = "sync_flags") val syncFlags: Int,
    @ColumnInfo(name = "last_synced", defaultValue = "0") val lastSynced: Long = 0,
    @ColumnInfo(name = "last_refreshed", defaultValue = "0") val lastRefreshed: Long = 0
) {
    /** A folder the server reported no mails for. */
    val isEmpty: Boolean
        get() = hiddenTotalCount == 0

    /**
     * Only the local row id is passed to Folder.VirtualFolder; name, query, type and counts stay
     * here. An entity built for insert with id 0 would map to a folder with id 0, so convert
     * entities read back from the table.
     */
    fun toVirtualFolder(): Folder.VirtualFolder = Folder.VirtualFolder(id)
}
