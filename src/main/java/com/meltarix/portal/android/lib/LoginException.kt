package com.meltarix.portal.android.lib

/**
 * The account's session is not (or no longer) valid, so the request needs a new login.
 */
open class LoginException @JvmOverloads constructor(message: String? = null, cause: Throwable? = null) :
    Exception(message, cause)
