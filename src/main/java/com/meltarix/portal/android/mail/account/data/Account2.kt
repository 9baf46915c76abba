package com.meltarix.portal.android.mail.account.data

/**
 * A read-only view of one stored account for the feature modules.
 */
data class Account2(
    val accountId: AccountId,
    val email: String?,
    val brand: AccountBrand,
)
