package com.meltarix.portal.android.mail.trusteddialog

/**
 * How a mail's trusted sender is shown: its logo id and the address of its logo, null for a sender
 * that is not trusted.
 */
data class TrustedConfiguration(
    val trustedLogoId: String?,
    val trustedLogoUri: String?
)
