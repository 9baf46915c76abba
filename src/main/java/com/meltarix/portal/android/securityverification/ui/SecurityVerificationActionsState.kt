package com.meltarix.portal.android.securityverification.ui

import com.meltarix.portal.android.mail.tracking.TrackerSection
import com.meltarix.portal.android.securityverification.tracking.TrackerSections

/**
 * The states where the user acts on the login; each has an impression and a back tracker.
 */
sealed class SecurityVerificationActionsState(
    val impressionTracker: TrackerSection,
    val backNavigationTracker: TrackerSection,
) : SecurityVerificationState {

    /** The warning about the login; loginDescription is null until the server's metadata arrived. */
    data class WarningInfo(
        val email: String,
        val brand: String,
        val loginDescription: String? = null,
    ) : SecurityVerificationActionsState(TrackerSections.IMPRESSION_WARNING, TrackerSections.CLICK_BACK_IN_WARNING)

    /**
     * A single object, because a confirmed login needs no data of its own.
     */
    data object LoginConfirmed :
        SecurityVerificationActionsState(TrackerSections.IMPRESSION_CONFIRMED, TrackerSections.CLICK_BACK_IN_CONFIRMED)

    /**
     * Keeps the brand because the blocked body text is formatted with it.
     */
    data class LoginBlocked(val brand: String) :
        SecurityVerificationActionsState(TrackerSections.IMPRESSION_BLOCKED, TrackerSections.CLICK_BACK_IN_BLOCKED)
}
