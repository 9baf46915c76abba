package com.meltarix.portal.android.mail.tracking

import com.meltarix.portal.android.lib.moduleintegrator.host.model.HostTrackerSection

/**
 * One kind of tracking event: category, action and an optional fixed label.
 */
data class TrackerSection(
    override val category: String,
    override val action: String,
    override val label: String? = null,
) : HostTrackerSection {

    /**
     * JvmField lets Java read TrackerSection.TESTGROUP_CHANGED as a plain field, without getter or
     * Companion.
     */
    companion object {
        /** The account's test groups changed; the label holds the previous test groups. */
        @JvmField
        val TESTGROUP_CHANGED = TrackerSection("account", "testgroup_changed")
    }
}
