/*
 * Reads and writes attachment rows by mail id or row id, and removes all attachments of several
 * mails at once.
 */
package com.meltarix.portal.android.database.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.meltarix.portal.android.database.room.entities.AttachmentEntity

@Dao
abstract class AttachmentDao : BaseDao<AttachmentEntity>() {

    /**
     * A mail's attachment with the same attachment id is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertOrReplace(attachments: List<AttachmentEntity>)

    /**
     * Empty list for a mail without attachments; rows come highest attachment id first.
     */
    @Query("SELECT * FROM attachment WHERE mail_id = :mailId ORDER BY attachment_id DESC")
    abstract fun getAttachments(mailId: Long): List<AttachmentEntity>

    @Query("SELECT * FROM attachment WHERE id = :id")
    abstract fun getAttachment(id: Long): AttachmentEntity?

    @Query("SELECT EXISTS(SELECT 1 FROM attachment WHERE mail_id = :mailId AND is_inline = 1 AND mime_type LIKE 'image/%')")
    abstract fun hasInlineImages(mailId: Long): Boolean

    /**
     * Room binds one placeholder per id, and an empty list deletes nothing.
     */
    @Query("DELETE FROM attachment WHERE mail_id IN (:mailIds)")
    abstract fun deleteByMailIds(mailIds: List<Long>)
}
