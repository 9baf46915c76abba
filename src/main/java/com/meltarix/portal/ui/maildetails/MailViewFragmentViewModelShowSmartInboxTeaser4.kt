package com.meltarix.portal.ui.maildetails

import timber.log.Timber

/**
 * Logs a debug message only when reading the onboarding wizard permission fails.
 */
private object MailViewFragmentViewModelShowSmartInboxTeaser4 : (Throwable) -> Unit {
    override operator fun invoke(it: Throwable) {
        Timber.d("Error accessing the shouldShowSmartInboxOnBoardingWizard permission")
    }
}
