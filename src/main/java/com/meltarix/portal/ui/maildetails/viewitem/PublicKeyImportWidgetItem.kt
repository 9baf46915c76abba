package com.meltarix.portal.ui.maildetails.viewitem

/** Offers to import the public key(s) that the mail carries as attachments. */
data class PublicKeyImportWidgetItem(
    val mailId: Long,
    val publicKeyAttachmentIds: List<Long>
)
