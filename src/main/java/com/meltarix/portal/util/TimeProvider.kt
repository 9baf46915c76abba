package com.meltarix.portal.util

/**
 * The current wall-clock time, in one place so that time-based rules can be checked.
 */
open class TimeProvider {
    /**
     * Open so that tests can return a fixed time.
     */
    open val currentTimeMillis: Long
        get() = System.currentTimeMillis()
}
