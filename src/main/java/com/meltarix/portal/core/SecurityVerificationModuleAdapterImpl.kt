/*
 * Gives the security verification module what it needs from the app. For each account it builds a
 * communicator from the ServerSettings base URL, the shared OkHttpClient and the account's email.
 * The change password URL is requested through that communicator. After verification the user is
 * led back to HostActivity.
 */
package com.meltarix.portal.core

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.meltarix.portal.android.mail.account.data.Account2
import com.meltarix.portal.android.mail.account.data.AccountId
import com.meltarix.portal.android.mail.account.manager.AccountManager
import com.meltarix.portal.android.securityverification.SecurityVerificationModuleAdapter
import com.meltarix.portal.android.securityverification.network.SecurityVerificationCommunicator
import com.meltarix.portal.network.ServerSettings
import com.meltarix.portal.ui.HostActivity

import okhttp3.OkHttpClient

/**
 * The app's side of the security verification module: the server connection per account, the
 * change password address and the way back to the inbox.
 */
class SecurityVerificationModuleAdapterImpl(
    private val context: Context,
    private val okHttpClient: OkHttpClient,
    private val accountManager: AccountManager,
) : SecurityVerificationModuleAdapter {

    /**
     * Five seconds, given in milliseconds.
     */
    override val requestTimeoutForClientConfirmationPrompt: Long = PROMPT_REQUEST_TIMEOUT_MILLIS

    /**
     * Built anew on each call; an account without an email is sent "".
     */
    override fun getSecurityVerificationNetworkCommunicator(accountId: AccountId): SecurityVerificationCommunicator =
        SecurityVerificationCommunicator.create(
            ServerSettings.getBaseUrl(context),
            okHttpClient,
            accountManager.getAccount(accountId).email ?: "",
        )

    override suspend fun getChangePasswordUrl(account: Account2, confirmationProcessUuid: String): String =
        getSecurityVerificationNetworkCommunicator(account.accountId).requestChangePasswordUrl(confirmationProcessUuid)

    override fun goToMainActivity(activity: Activity) {
        // CLEAR_TOP with NEW_TASK brings HostActivity to the front and drops the activities above
        // it.
        activity.startActivity(
            Intent(activity, HostActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        // Closes the calling activity so Back does not return to it.
        activity.finish()
    }

    companion object {
        const val PROMPT_REQUEST_TIMEOUT_MILLIS = 5_000L
    }
}
