package com.meltarix.portal.gradlemoduleadapter

import com.meltarix.portal.account.Preferences
import com.meltarix.portal.android.mail.account.data.AccountId

/**
 * What the authentication module asks the app about its stored accounts.
 */
class AuthenticationModuleAdapterImpl(private val preferences: Preferences) {

    /** Whether the account signed in with OAuth; false for an unknown account. */
    fun isUsingOAuth(accountId: AccountId): Boolean = preferences.getAccount(accountId.uuid)?.isUsingOAuth ?: false

    /** The path of the account's mobile context (PAC), relative to the server's base URL. */
    fun getMobileContextEndpoint(accountId: AccountId): String =
        preferences.getAccount(accountId.uuid)?.mobileContextEndpoint ?: "mobilecontext/${accountId.uuid}"
}
