package com.meltarix.portal.ui.maildetails

import timber.log.Timber

/**
 * Error handler for body link click tracking; logs the throwable at error level.
 */
private object MailViewFragmentViewModelTrackMailBodyLinkClick3 : (Throwable) -> Unit {
    override operator fun invoke(it: Throwable) {
        Timber.e(it)
    }
}
