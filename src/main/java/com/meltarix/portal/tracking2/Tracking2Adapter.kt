package com.meltarix.portal.tracking2

import com.meltarix.portal.consents.ConsentStatusProvider

/**
 * What the second tracking module asks the app: whether the user allowed tracking.
 */
class Tracking2Adapter(private val consentStatusProvider: ConsentStatusProvider) {

    /**
     * Never cached, so a withdrawn consent counts at once.
     */
    val isTrackingAllowed: Boolean
        get() = consentStatusProvider.isTrackingAllowed
}
