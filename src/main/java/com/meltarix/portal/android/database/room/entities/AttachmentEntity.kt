/*
 * Describes one attachment row of a mail, linked by mail_id, with its metadata, download status,
 * error and the uris where its content lives. The unique index on mail_id and attachment_id lets
 * AttachmentDao.insertOrReplace swap a row when the same mail and attachment id arrive again. The
 * old row, with its generated id, is deleted and the new one inserted.
 */
package com.meltarix.portal.android.database.room.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One attachment of a mail. [attachmentId] numbers the attachments within their mail, so a mail
 * holds one row per attachment id.
 */
@Entity(
    tableName = "attachment",
    indices = [Index(value = ["mail_id", "attachment_id"], unique = true)]
)
/**
 * uid maps to the id column, and 0 lets Room generate it. storage_location defaults to 1 and
 * file_uri to null when a caller leaves them out.
 */
data class AttachmentEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") val uid: Long,
    @ColumnInfo(name = "mail_id") val mailId: Long,
    @ColumnInfo(name = "mime_type") val mimeType: String,
    @ColumnInfo(name = "name") val name: String?,
    @ColumnInfo(name = "size") val size: Long,
    @ColumnInfo(name = "status") val status: Int,
    @ColumnInfo(name = "storage_uri") val storageUri: String?,
    @ColumnInfo(name = "error") val error: String?,
    @ColumnInfo(name = "remote_uri") val remoteUri: String?,
    @ColumnInfo(name = "file_name") val fileName: String?,
    @ColumnInfo(name = "download_uri") val downloadUri: String?,
    @ColumnInfo(name = "attachment_id") val attachmentId: Int,
    @ColumnInfo(name = "content_id") val contentId: String?,
    @ColumnInfo(name = "is_inline") val isInline: Boolean,
    @ColumnInfo(name = "storage_location") val storageLocation: Int = 1,
    @ColumnInfo(name = "file_uri") val fileUri: String? = null
)
