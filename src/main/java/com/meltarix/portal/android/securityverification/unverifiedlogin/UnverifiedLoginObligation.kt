package com.meltarix.portal.android.securityverification.unverifiedlogin

import com.meltarix.portal.android.mail.account.data.AccountId

/**
 * A confirmation process the user still has to answer for an account.
 */
data class UnverifiedLoginObligation(
    val accountId: AccountId,
    val confirmationId: String,
    val source: Source,
)
