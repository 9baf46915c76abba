/*
 * Names each security verification event by its action under one shared category, with no fixed
 * label, so any detail comes from the type passed to the tracker.
 */
package com.meltarix.portal.android.securityverification.tracking

import com.meltarix.portal.android.mail.tracking.TrackerSection

/**
 * The tracking events of the security verification screen.
 */
object TrackerSections {
    private const val CATEGORY = "security_verification"

    val NOTIFICATION_OPEN = TrackerSection(CATEGORY, "notification_open")

    /**
     * Impressions name the screen state shown: warning, confirmed or blocked.
     */
    val IMPRESSION_WARNING = TrackerSection(CATEGORY, "impression_warning")
    val IMPRESSION_CONFIRMED = TrackerSection(CATEGORY, "impression_confirmed")
    val IMPRESSION_BLOCKED = TrackerSection(CATEGORY, "impression_blocked")

    /**
     * Clicks combine the button with the screen state it was pressed in.
     */
    val CLICK_CONFIRM = TrackerSection(CATEGORY, "click_confirm")
    val CLICK_BLOCK = TrackerSection(CATEGORY, "click_block")
    val CLICK_CLOSE_IN_CONFIRMED = TrackerSection(CATEGORY, "click_close_in_confirmed")
    val CLICK_CLOSE_IN_BLOCKED = TrackerSection(CATEGORY, "click_close_in_blocked")
    val CLICK_CHANGE_PASSWORD_IN_BLOCKED = TrackerSection(CATEGORY, "click_change_password_in_blocked")

    val CLICK_BACK_IN_WARNING = TrackerSection(CATEGORY, "click_back_in_warning")
    val CLICK_BACK_IN_CONFIRMED = TrackerSection(CATEGORY, "click_back_in_confirmed")
    val CLICK_BACK_IN_BLOCKED = TrackerSection(CATEGORY, "click_back_in_blocked")

    /**
     * One event covers any failure and carries no reason.
     */
    val ERROR_GENERAL = TrackerSection(CATEGORY, "error_general")
}
