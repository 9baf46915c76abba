package com.meltarix.portal.android.database.room.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Links a mail to a virtual folder. Date, hidden, synced and new state are copied from the mail,
 * so the virtual folder's list and sync point need no join for them. A mail is linked to a
 * virtual folder at most once.
 */
@Entity(
    tableName = "mail_virtual_folder_xref",
    indices = [Index(value = ["mail_id", "virtual_folder_id"], unique = true), Index("virtual_folder_id")]
)
/**
 * Defaults: id 0 lets Room generate the key on insert, and a link built from ids alone reads as
 * synced (isSynced 1), not hidden (isHidden 0) and not new.
 */
data class MailVirtualFolderXRefEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") val id: Long = 0,
    @ColumnInfo(name = "mail_id") val mailId: Long,
    @ColumnInfo(name = "virtual_folder_id") val virtualFolderLocalId: Long,
    @ColumnInfo(name = "account_id") val accountId: Long = 0,
    @ColumnInfo(name = "date") val date: Long = 0,
    @ColumnInfo(name = "internal_date") val internalDate: Long = 0,
    @ColumnInfo(name = "is_hidden") val isHidden: Int = 0,
    @ColumnInfo(name = "is_synced") val isSynced: Int = 1,
    @ColumnInfo(name = "is_new") val isNew: Boolean = false
)
