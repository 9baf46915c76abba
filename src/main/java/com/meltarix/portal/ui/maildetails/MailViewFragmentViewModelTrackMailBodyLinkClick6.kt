package com.meltarix.portal.ui.maildetails

import timber.log.Timber

/**
 * Second error handler for link click tracking; logs at error level.
 */
private object MailViewFragmentViewModelTrackMailBodyLinkClick6 : (Throwable) -> Unit{
    override operator fun invoke(it: Throwable) {
        Timber.e(it)
    }
}
