package com.meltarix.portal.android.database.room.entities

import androidx.room.Embedded
import androidx.room.Relation

/**
 * A mail as a mail list shows it, with its attachments.
 */
data class MailListEntity(
    @Embedded val mail: MailEntity,
    @Relation(parentColumn = "id", entityColumn = "mail_id")
    val attachments: List<AttachmentEntity>
)
