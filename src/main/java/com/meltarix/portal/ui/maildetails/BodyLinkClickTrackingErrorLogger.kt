/*
 * Logs failures in body link click tracking by passing the throwable to Timber at error level.
 */
package com.meltarix.portal.ui.maildetails

import timber.log.Timber

private object BodyLinkClickTrackingErrorLogger : (Throwable) -> Unit {
    override operator fun invoke(throwable: Throwable) {
        Timber.e(throwable)
    }
}
