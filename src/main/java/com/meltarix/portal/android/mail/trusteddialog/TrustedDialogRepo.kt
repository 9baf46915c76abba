/*
 * Pairs a mail's logo id with its logo URI, resolved through the adapter.
 */
package com.meltarix.portal.android.mail.trusteddialog

import com.meltarix.portal.database.orm.ExtendedMail

/**
 * Builds the trusted sender settings of one mail.
 */
class TrustedDialogRepo(private val adapter: TrustedDialogModuleAdapter) {
    fun createTrustedConfiguration(mail: ExtendedMail): TrustedConfiguration {
        // A null or empty URI skips the adapter and gives null.
        val logoUri = mail.trustedLogoUri?.takeIf { it.isNotEmpty() }?.let { adapter.resolveTrustedLogoUri(it) }
        return TrustedConfiguration(mail.trustedLogoId, logoUri)
    }
}
