package com.meltarix.portal.android.mail.trusteddialog

/**
 * What the trusted dialog module needs from the app.
 */
interface TrustedDialogModuleAdapter {
    /** The full address of a trusted sender's logo, which mails may give relative to the server. */
    fun resolveTrustedLogoUri(trustedLogoUri: String): String?
}
