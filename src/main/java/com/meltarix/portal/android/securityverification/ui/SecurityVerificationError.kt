package com.meltarix.portal.android.securityverification.ui

import androidx.annotation.StringRes

import de.web.mobile.android.mail.R

/**
 * The failures of the screen, each with its tracking label and the message shown to the user.
 */
enum class SecurityVerificationError(val trackingErrLabel: String, @StringRes val messageResId: Int) {
    /**
     * Labels follow "errtype=<kind>". The message ids come from the imported mail R, not this
     * module's R.
     */
    FETCH_METADATA_ERROR("errtype=metadata", R.string.security_verification_error_metadata),
    CONFIRM_LOGIN_ERROR("errtype=confirm", R.string.security_verification_error_confirm),
    BLOCK_LOGIN_ERROR("errtype=block", R.string.security_verification_error_block),
    CHANGE_PASSWORD_ERROR("errtype=changepassword", R.string.security_verification_error_change_password),
}
