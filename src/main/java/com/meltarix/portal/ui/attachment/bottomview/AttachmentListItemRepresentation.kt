package com.meltarix.portal.ui.attachment.bottomview

import com.meltarix.portal.ui.attachment.Attachment

/**
 * One row of the mail view's attachment list. [attachmentUri] is the attachment's server URI and
 * [temporaryUri] the URI the server makes temporary (cloud upload) URLs from.
 */
data class AttachmentListItemRepresentation(
    val attachmentId: Long,
    val name: String,
    val contentType: String,
    val size: Long,
    val attachmentUri: String?,
    val temporaryUri: String?
) {
    /**
     * attachmentId takes Attachment.id, not Attachment.attachmentId, and attachmentUri takes
     * downloadUri.
     */
    object Converter {
        @JvmStatic
        fun fromAttachment(attachment: Attachment): AttachmentListItemRepresentation =
            AttachmentListItemRepresentation(
                attachment.id,
                attachment.name,
                attachment.contentType,
                attachment.size,
                attachment.downloadUri,
                attachment.temporaryUri
            )

        /**
         * Keeps order and size; an empty list gives an empty list.
         */
        @JvmStatic
        fun fromAttachmentList(attachments: List<Attachment>): List<AttachmentListItemRepresentation> =
            attachments.map { fromAttachment(it) }
    }
}
