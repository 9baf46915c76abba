package com.meltarix.portal.ui.attachment.preview

import java.io.File

/** The state of saving one attachment, with the saved file once it is there. */
data class AttachmentStatusWrapper(
    val file: File?,
    val status: AttachmentSaveStatus
)
