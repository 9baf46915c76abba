package com.meltarix.portal.core.exception

/**
 * A mail could not be read or handled as expected.
 */
open class MessagingException @JvmOverloads constructor(message: String? = null, cause: Throwable? = null) :
    Exception(message, cause)
