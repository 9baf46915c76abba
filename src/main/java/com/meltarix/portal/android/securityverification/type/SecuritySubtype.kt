package com.meltarix.portal.android.securityverification.type

/**
 * The kind of security verification the screen asks about.
 */
enum class SecuritySubtype(private val trackingName: String) {
    /**
     * The constant name also forms the notification tag, so renaming it changes that tag as well.
     */
    SUSPICIOUS_LOGIN("suspicious_login"),
    UNVERIFIED_LOGIN("unverified_login");

    /** The label sent with each tracking event of the screen, e.g. "type=unverified_login&source=push". */
    fun trackingLabel(initiatingSource: SecurityInitiatingSource): String =
        "type=$trackingName&source=${initiatingSource.trackingName}"
}
