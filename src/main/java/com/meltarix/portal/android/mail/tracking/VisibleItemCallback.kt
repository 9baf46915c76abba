package com.meltarix.portal.android.mail.tracking

/**
 * This interface specifies the track callback.
 *
 * @see VisibleItemTracker
 */
interface VisibleItemCallback {
    /**
     * Triggered when a visible item should be tracked.
     *
     * @param trackingData The tracking information.
     */
    fun trackItem(trackingData: TrackingData)
}
