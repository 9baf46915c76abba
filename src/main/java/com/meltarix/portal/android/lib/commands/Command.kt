package com.meltarix.portal.android.lib.commands

/**
 * One unit of work (usually a server call) that gives a result; run off the main thread, for example
 * by [RxCommandExecutor].
 */
fun interface Command<T> {
    /**
     * May block; run it off the main thread, and a thrown exception reaches the executor's error
     * consumer.
     */
    fun execute(): T
}
