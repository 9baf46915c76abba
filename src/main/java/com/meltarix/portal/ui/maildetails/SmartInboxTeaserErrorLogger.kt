/*
 * Logs a fixed debug message when the smart inbox onboarding permission check fails, and ignores
 * the throwable.
 */
package com.meltarix.portal.ui.maildetails

import timber.log.Timber

private object SmartInboxTeaserErrorLogger : (Throwable) -> Unit {
    override operator fun invoke(throwable: Throwable) {
        Timber.d("Error accessing the shouldShowSmartInboxOnBoardingWizard permission")
    }
}
