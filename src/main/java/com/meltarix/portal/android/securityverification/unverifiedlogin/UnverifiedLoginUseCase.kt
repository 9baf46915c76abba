package com.meltarix.portal.android.securityverification.unverifiedlogin

import com.meltarix.portal.android.mail.account.data.Account2
import com.meltarix.portal.android.securityverification.SecurityVerificationModuleAdapter

/**
 * Asks the server for the account's current unverified login obligation.
 */
class UnverifiedLoginUseCase(private val moduleAdapter: SecurityVerificationModuleAdapter) {

    /** The open obligation, or null when the server has none for the account. */
    suspend fun requestObligation(account: Account2): UnverifiedLoginObligation? {
        // Request failures propagate as RequestException; null only means the server has no open
        // process.
        val confirmationId = moduleAdapter.getSecurityVerificationNetworkCommunicator(account.accountId)
            .requestClientConfirmationPrompt()
            ?: return null
        // Always tagged Request, because the app asked for it rather than a push delivering it.
        return UnverifiedLoginObligation(account.accountId, confirmationId, Source.Request)
    }
}
