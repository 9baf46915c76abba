package com.meltarix.portal.billing

import androidx.annotation.VisibleForTesting

/**
 * Stand-in for the app store's billing service (not the real service): the user owns no product,
 * so every purchase check answers "unpaid". Only a test's own call to [setPurchasedProductForTest]
 * changes that.
 */
class BillingUserInventory {

    /** The store product id of the owned product; null when nothing is owned. */
    var purchasedProductId: String? = null
        /**
         * Only setPurchasedProductForTest writes this.
         */
        private set

    /**
     * Compares ids, so while nothing is owned every product reports false.
     */
    fun hasProduct(product: BillingProduct): Boolean = purchasedProductId == product.productId

    @VisibleForTesting
    fun setPurchasedProductForTest(product: BillingProduct?) {
        // Passing null clears ownership.
        purchasedProductId = product?.productId
    }
}
