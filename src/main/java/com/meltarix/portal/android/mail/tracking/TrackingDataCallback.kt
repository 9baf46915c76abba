package com.meltarix.portal.android.mail.tracking

/**
 * Implemented by a list adapter that has tracking data for its items.
 */
interface TrackingDataCallback {
    fun getTrackingData(position: Int): TrackingData?
}
