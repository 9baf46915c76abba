package com.meltarix.portal.manager

import com.meltarix.portal.account.Account
import com.meltarix.portal.account.Preferences
import com.meltarix.portal.billing.BillingProduct
import com.meltarix.portal.billing.BillingUserInventory

/**
 * Keeps each account's advertising and pay mail status (0 = unknown, 1 = enabled / pay mail,
 * 2 = disabled / free mail) and answers whether the user pays.
 */
class PayMailManager(
    private val preferences: Preferences,
    private val billingUserInventory: BillingUserInventory,
) {

    /**
     * Both setters save at once, so the status persists in preferences.
     */
    fun setAdvertisementStatus(status: Int, account: Account) {
        account.advertisementStatus = status
        account.save(preferences)
    }

    fun setPayMailStatus(status: Int, account: Account) {
        account.payMailStatus = status
        account.save(preferences)
    }

    /** True when any stored account is a pay mail account. */
    val isPayMailCustomer: Boolean
        get() = preferences.accounts.any { it.payMailStatus == PAY_MAIL }

    /** True when the ad-free product was bought or any stored account has advertising disabled. */
    val isAdFreeCustomer: Boolean
        get() = billingUserInventory.hasProduct(BillingProduct.ADFREE) ||
            preferences.accounts.any { it.advertisementStatus == ADVERTISING_DISABLED }

    /**
     * Only these two values are checked here; 0 (unknown) counts as neither pay mail nor ad-free.
     */
    private companion object {
        const val PAY_MAIL = 1
        const val ADVERTISING_DISABLED = 2
    }
}
