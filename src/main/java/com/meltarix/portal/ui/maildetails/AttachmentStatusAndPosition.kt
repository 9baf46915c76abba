package com.meltarix.portal.ui.maildetails

import com.meltarix.portal.ui.attachment.preview.AttachmentStatusWrapper

/** The save state of an attachment together with its position in the attachment list. */
data class AttachmentStatusAndPosition(
    val attachmentStatusWrapper: AttachmentStatusWrapper,
    val position: Int
)
