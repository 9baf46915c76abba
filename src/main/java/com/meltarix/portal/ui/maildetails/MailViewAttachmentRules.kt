package com.meltarix.portal.ui.maildetails

import com.meltarix.portal.ui.attachment.Attachment
import com.meltarix.portal.ui.attachment.bottomview.AttachmentListItemRepresentation

// The steps of MailViewFragmentViewModel.loadAttachments.

internal fun attachmentIterable(list: List<Attachment>): Iterable<Attachment> = list

/** Inline attachments belong to the body; only the others are listed. */
internal fun isAttachmentListItem(attachment: Attachment): Boolean = !attachment.isInline

/**
 * Converts the list as given; inline attachments are kept out only if isAttachmentListItem was
 * applied first.
 */
internal fun toRepresentations(attachments: List<Attachment>): List<AttachmentListItemRepresentation> =
    AttachmentListItemRepresentation.Converter.fromAttachmentList(attachments)
