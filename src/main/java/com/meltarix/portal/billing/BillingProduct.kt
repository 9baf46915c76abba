package com.meltarix.portal.billing

/**
 * The products that can be bought in the app, by their store product id.
 */
enum class BillingProduct(val productId: String) {
    /**
     * Ownership is decided by comparing productId, so it must equal the store's product id
     * exactly.
     */
    ADFREE("adfree"),
}
