package com.meltarix.portal.android.securityverification.unverifiedlogin

/**
 * Where an unverified login obligation came from.
 */
sealed class Source {
    /** Delivered by a push notification. */
    data object PushNotification : Source()

    /** Asked from the server by the app. */
    data object Request : Source()
}
