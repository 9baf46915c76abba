package com.meltarix.portal.newsletter.tracking

/**
 * Tracking of the newsletter screens.
 */
object NewsletterTracker {

    /** Remembers from where the newsletter view was last opened, for the label of its events. */
    class OriginTracker {
        /**
         * Volatile makes an origin set on one thread visible to readers on another.
         */
        @Volatile
        var origin: String? = null
    }
}
