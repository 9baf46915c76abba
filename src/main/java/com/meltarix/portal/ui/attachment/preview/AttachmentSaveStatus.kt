package com.meltarix.portal.ui.attachment.preview

/** Where saving an attachment on the device stands. */
enum class AttachmentSaveStatus {
    /**
     * SaveAttachmentToFile emits only SUCCESS; its failures arrive as Single errors.
     */
    IN_PROGRESS,
    SUCCESS,
    FAILURE
}
