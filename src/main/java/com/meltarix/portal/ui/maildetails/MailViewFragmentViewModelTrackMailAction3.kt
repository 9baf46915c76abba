package com.meltarix.portal.ui.maildetails

import timber.log.Timber

/**
 * Error handler for mail action tracking; logs the throwable at error level.
 */
private object MailViewFragmentViewModelTrackMailAction3 : (Throwable) -> Unit{
    override operator fun invoke(it: Throwable) {
        Timber.e(it)
    }
}
