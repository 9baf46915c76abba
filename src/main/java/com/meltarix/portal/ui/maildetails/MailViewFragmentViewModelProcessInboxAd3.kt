package com.meltarix.portal.ui.maildetails

import timber.log.Timber

/**
 * Error handler for inbox ad processing; logs the throwable at error level.
 */
private object MailViewFragmentViewModelProcessInboxAd3 : (Throwable) -> Unit {
    override operator fun invoke(it: Throwable) {
        Timber.e(it)
    }
}
