package com.meltarix.portal.android.lib.commands

/**
 * A command could not be carried out; the cause says why (for example a failed request).
 */
open class CommandException @JvmOverloads constructor(message: String? = null, cause: Throwable? = null) :
    Exception(message, cause) {

    /**
     * Takes over the cause's message, so a cause without a message leaves this one null.
     */
    constructor(cause: Throwable) : this(cause.message, cause)
}
