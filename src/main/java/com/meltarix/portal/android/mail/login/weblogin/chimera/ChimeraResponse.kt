package com.meltarix.portal.android.mail.login.weblogin.chimera

/**
 * An answer to one call from the login page: the message posted back to the page.
 */
sealed class ChimeraResponse {
    /**
     * Both kinds carry the message posted back to the page; only Rejected also holds an error.
     */
    abstract val message: String
}

/** The call succeeded. */
class Resolved(override val message: String) : ChimeraResponse()

/** The call failed; the error is what gets reported to crash reporting. */
class Rejected(override val message: String, val error: Throwable) : ChimeraResponse()
