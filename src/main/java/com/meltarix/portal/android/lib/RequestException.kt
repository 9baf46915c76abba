package com.meltarix.portal.android.lib

/**
 * A request to a server failed: it could not be sent or the server answered an error.
 */
open class RequestException @JvmOverloads constructor(message: String? = null, cause: Throwable? = null) :
    Exception(message, cause)
