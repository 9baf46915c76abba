package com.meltarix.portal.android.mail.mailsync.response

/**
 * A discount code that a shop's mail offers (a schema.org "DiscountOffer" in its promotion data).
 */
data class DiscountOffer(
    var discountCode: String? = null,
    var description: String? = null,
    var availabilityEnds: String? = null,
)
