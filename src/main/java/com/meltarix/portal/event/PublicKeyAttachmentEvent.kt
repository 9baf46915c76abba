package com.meltarix.portal.event

/**
 * The result of importing a public key from an attachment: the attachment, the imported key's
 * fingerprint and user ids, or success = false when the file held no usable key.
 */
data class PublicKeyAttachmentEvent(
    val attachmentId: Long,
    val success: Boolean,
    val fingerprint: String?,
    val userIds: List<String>
)
