package com.meltarix.portal.core.restmail

/**
 * Stand-in for the push registration service (not the real service): the app registers with no
 * push service, so it has no push address.
 */
class RESTPushRegistrar {

    /** The push address (URN) of this installation; null, as no push registration is made. */
    fun getFirebaseMessagingURN(): String? = null
}
