package com.meltarix.portal.android.mail.tracking

/**
 * What the tracking module knows about one account: its uuid and what may be tracked for it.
 */
data class TrackingAccountInfo(
    val accountUuid: String,
    val trackingPermissions: TrackingPermissions,
)

/** Which tracking the user allowed. */
data class TrackingPermissions(val isBrainTrackingAllowed: Boolean)
