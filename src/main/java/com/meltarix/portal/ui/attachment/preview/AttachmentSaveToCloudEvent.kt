package com.meltarix.portal.ui.attachment.preview

import com.meltarix.portal.cloud.SmartDriveCredentials

/**
 * What the cloud app needs to take over an attachment: the account's credentials, the attachment's
 * name and id, and the temporary URL the server made for it.
 */
data class AttachmentSaveToCloudEvent(
    val credentials: SmartDriveCredentials,
    val attachmentName: String,
    val attachmentId: Long,
    val uploadUri: String
)
