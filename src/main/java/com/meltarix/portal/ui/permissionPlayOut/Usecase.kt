package com.meltarix.portal.ui.permissionPlayOut

import java.io.Serializable

/**
 * Why the permission play-out is asked for.
 */
sealed class Usecase : Serializable {

    /** The app came to the foreground (or the account changed): the server decides. */
    object Appstart : Usecase() {
        /**
         * Deserializing would otherwise make a second Appstart instance. Returning the object
         * keeps comparisons by identity working.
         */
        private fun readResolve(): Any = Appstart
    }

    /** A lead-gen inbox ad was clicked: its page is shown as the layer. */
    data class LeadgenAd(
        val closeButtonDelay: Long,
        val contentUrl: String,
        val campaignId: Long,
        val accountUuid: String
    ) : Usecase()
}
