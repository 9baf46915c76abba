package com.meltarix.portal.commands.mail

import com.meltarix.portal.android.lib.commands.CommandException

/**
 * One request to the mail service, run on the caller's thread.
 */
fun interface Command<T> {

    /**
     * A failed request is thrown as CommandException and never returned as a value.
     */
    @Throws(CommandException::class)
    fun doCommand(): T
}
