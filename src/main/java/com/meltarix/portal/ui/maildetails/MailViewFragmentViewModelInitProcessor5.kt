package com.meltarix.portal.ui.maildetails

import timber.log.Timber

/**
 * Error handler for mail loading; logs the throwable at error level.
 */
private object MailViewFragmentViewModelInitProcessor5 : (Throwable) -> Unit {
    override operator fun invoke(it: Throwable) {
        Timber.e(it, "Could not load mail")
    }
}
