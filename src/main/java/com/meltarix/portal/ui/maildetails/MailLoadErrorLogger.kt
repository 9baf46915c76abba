/*
 * Logs a failed mail load, with its throwable, as an error through Timber.
 */
package com.meltarix.portal.ui.maildetails

import timber.log.Timber

private object MailLoadErrorLogger : (Throwable) -> Unit {
    override operator fun invoke(throwable: Throwable) {
        Timber.e(throwable, "Could not load mail")
    }
}
