package com.meltarix.portal.android.securityverification.ui

/**
 * What the security verification screen shows.
 */
sealed interface SecurityVerificationState {

    /** The page where the user changes the password, at the address the server gave. */
    data class ChangePassword(val url: String) : SecurityVerificationState
}
