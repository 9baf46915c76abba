package com.meltarix.portal.android.mail.tracking

/**
 * Implemented by a list adapter that shows mails of trusted senders.
 */
interface PGATrackingDataCallback {
    /**
     * Null for a position that shows no trusted sender's mail.
     */
    fun getPGATrackingData(position: Int): TrackingData.PGAMailData?
}
