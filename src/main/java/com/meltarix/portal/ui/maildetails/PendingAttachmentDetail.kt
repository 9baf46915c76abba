package com.meltarix.portal.ui.maildetails

/**
 * An attachment action that waits for something (for example a permission answer) before it runs:
 * which attachment, at which list position.
 */
data class PendingAttachmentDetail(
    val attachmentId: Long,
    val position: Int
)
