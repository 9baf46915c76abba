package com.meltarix.portal.android.mail.tracking

/**
 * What is tracked when a list item becomes visible.
 */
sealed class TrackingData {

    /** A mail of a trusted sender (PGA mail) shown in the list. */
    data class PGAMailData(
        val mailId: Long,
        val accountId: Long,
        val trustedLogoId: String,
        val trustedCheckId: String?,
    ) : TrackingData()

    /** An inbox ad shown in the list. */
    data class InboxAdImpression(
        val adUuid: String,
        val accountId: Long,
        val adType: String,
    ) : TrackingData()
}
