package com.meltarix.portal.android.securityverification

import android.app.Activity

import com.meltarix.portal.android.mail.account.data.Account2
import com.meltarix.portal.android.mail.account.data.AccountId
import com.meltarix.portal.android.securityverification.network.SecurityVerificationCommunicator

/**
 * What the security verification module needs from the app.
 */
interface SecurityVerificationModuleAdapter {

    /** Milliseconds the prompt request may take before the id from the push notification is used. */
    val requestTimeoutForClientConfirmationPrompt: Long

    fun getSecurityVerificationNetworkCommunicator(accountId: AccountId): SecurityVerificationCommunicator

    /**
     * Suspends, so call it from a coroutine. The link is for one account and one confirmation
     * process.
     */
    suspend fun getChangePasswordUrl(account: Account2, confirmationProcessUuid: String): String

    fun goToMainActivity(activity: Activity)
}
