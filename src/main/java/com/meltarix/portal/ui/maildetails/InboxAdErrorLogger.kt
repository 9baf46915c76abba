/*
 * Logs inbox ad failures by passing the throwable to Timber at error level.
 */
package com.meltarix.portal.ui.maildetails

import timber.log.Timber

private object InboxAdErrorLogger : (Throwable) -> Unit {
    override operator fun invoke(throwable: Throwable) {
        Timber.e(throwable)
    }
}
