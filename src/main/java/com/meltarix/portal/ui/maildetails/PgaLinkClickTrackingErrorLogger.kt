/*
 * Function object that logs any throwable it receives through Timber at error level.
 */
package com.meltarix.portal.ui.maildetails

import timber.log.Timber

private object PgaLinkClickTrackingErrorLogger : (Throwable) -> Unit{
    override operator fun invoke(throwable: Throwable) {
        Timber.e(throwable)
    }
}
