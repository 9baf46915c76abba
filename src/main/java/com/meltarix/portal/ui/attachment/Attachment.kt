package com.meltarix.portal.ui.attachment

/**
 * One attachment of a mail as the mail view shows and handles it. The order of the properties is
 * the order its readers rely on: [name] is the 2nd component.
 */
data class Attachment(
    val id: Long,
    val name: String,
    val mailId: Long,
    val size: Long,
    val status: Int,
    val storageUri: String?,
    val error: String?,
    val temporaryUri: String?,
    val downloadUri: String?,
    val attachmentId: Int,
    val contentId: String?,
    val storageLocation: Int,
    val contentType: String,
    val fileName: String?,
    val isInline: Boolean,
    val fileUri: String?
)
