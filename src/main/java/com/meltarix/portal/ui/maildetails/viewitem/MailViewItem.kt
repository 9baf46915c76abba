/*
 * Carries a mail's header fields for the mail view, plus a decryption flag that can change after
 * construction.
 */
package com.meltarix.portal.ui.maildetails.viewitem

import com.meltarix.portal.smartinbox.SmartHeaderType

/**
 * The header part of a mail as the mail view shows it.
 */
class MailViewItem(
    val mailId: Long,
    val accountId: Long,
    val mailUid: String,
    val subject: String,
    val sender: String,
    val from: String,
    val to: String,
    val cc: String,
    val date: Long,
    val isStarred: Boolean,
    val isUnread: Boolean,
    val hasNonInlineAttachments: Boolean,
    val isEncrypted: Boolean,
    val isTrusted: Boolean,
    val trustedLogoId: String?,
    val trustedCheckId: String?,
    val smartHeaderType: SmartHeaderType
) {
    /**
     * Starts false and changes only through setSuccessFullyDecrypted; it is not a constructor
     * value.
     */
    private var successFullyDecrypted: Boolean = false

    /**
     * Each call replaces the previous value.
     */
    fun setSuccessFullyDecrypted(decrypted: Boolean) {
        successFullyDecrypted = decrypted
    }
}
