package com.meltarix.portal.network

import com.meltarix.portal.android.lib.LoginException
import com.meltarix.portal.android.lib.RequestException
import com.meltarix.portal.android.lib.rest.PacExposer
import com.meltarix.portal.android.mail.account.data.AccountId
import com.meltarix.portal.authentication.network.NetworkCommunicatorProvider

/**
 * Server requests made on behalf of one account.
 */
class MailCommunicator(
    private val accountId: AccountId,
    private val networkCommunicatorProvider: NetworkCommunicatorProvider,
) {

    /** Fetches the account's current PAC from the server (which also updates the account). */
    @Throws(LoginException::class, RequestException::class)
    fun requestPAC(): PacExposer = networkCommunicatorProvider.requestMobileContext(accountId).pacExposer
}
