/*
 * Maps the attachment list of a server message header to AttachmentEntity rows for one mail. Each
 * attachment gets a negative position-based attachmentId. Its content type is cut down to the bare
 * MIME type, and its remote and download URIs are passed through
 * MailUriHelper.ensureDoubleBackPath.
 */
package com.meltarix.portal.android.mail.mailsync.data

import com.meltarix.portal.android.database.room.entities.AttachmentEntity
import com.meltarix.portal.android.mail.mailsync.response.MailUriHelper
import com.meltarix.portal.android.mail.mailsync.response.RestMessageHeaderResponse
import dagger.Reusable

@Reusable
class TrinityAttachmentConverter {

    fun convertToAttachmentEntity(
        trinityMailAttachments: List<RestMessageHeaderResponse.MessageAttachment>,
        mailId: Long
    ): List<AttachmentEntity> {
        // Attachments get descending negative ids, starting at -1
        var pseudoAttachmentId = -1
        // The post-decrement hands the current value to each element before lowering it, so three
        // attachments get -1, -2 and -3 in list order.
        return trinityMailAttachments.map {
            convertToAttachmentEntity(it, mailId, pseudoAttachmentId--)
        }
    }

    private fun convertToAttachmentEntity(
        trinityMailAttachment: RestMessageHeaderResponse.MessageAttachment,
        mailId: Long,
        attachmentId: Int
    ): AttachmentEntity {
        // Parameters after the first ';' are dropped: "text/plain; charset=utf-8" becomes
        // "text/plain", while a type without ';' is kept whole and nothing is trimmed.
        val mimeType =
            trinityMailAttachment.contentType.takeIf {
                it.contains(";")
            }?.let {
                it.split(";")[0]
            } ?: trinityMailAttachment.contentType

        // storageUri and fileName start empty and fileUri null. The size is the server's
        // estimatedSize widened to Long.
        return AttachmentEntity(
            uid = 0,
            mailId = mailId,
            mimeType = mimeType,
            name = trinityMailAttachment.filename,
            size = trinityMailAttachment.estimatedSize.toLong(),
            status = 1,
            storageUri = "",
            error = null,
            remoteUri = MailUriHelper.ensureDoubleBackPath(trinityMailAttachment.temporaryURIfactoryURI),
            fileName = "",
            downloadUri = MailUriHelper.ensureDoubleBackPath(trinityMailAttachment.attachmentURI),
            attachmentId = attachmentId,
            contentId = trinityMailAttachment.contentId,
            isInline = trinityMailAttachment.inline,
            storageLocation = 1,
            fileUri = null
        )
    }
}
