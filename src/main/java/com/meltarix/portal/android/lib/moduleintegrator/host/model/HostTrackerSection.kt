package com.meltarix.portal.android.lib.moduleintegrator.host.model

/**
 * A tracking event kind as the feature modules name it: its category, action and optional fixed
 * label.
 */
interface HostTrackerSection {
    val category: String
    val action: String
    /**
     * Null when the event kind has no fixed label; category and action are never null.
     */
    val label: String?
}
