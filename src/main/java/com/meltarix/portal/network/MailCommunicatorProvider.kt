/*
 * Creates the per-account objects that talk to the server. The mail communicator comes from an
 * account found by its uuid, and it delegates to the authentication module's shared network
 * provider. The settings communicator is built on a fresh Retrofit instance each time. That
 * instance uses the injected OkHttpClient and a Jackson converter.
 */
package com.meltarix.portal.network

import android.content.Context

import com.meltarix.portal.account.Preferences
import com.meltarix.portal.android.mail.account.data.AccountId
import com.meltarix.portal.android.mail.account.data.AccountUnavailableException
import com.meltarix.portal.authentication.AuthenticationModule
import com.meltarix.portal.network.modulecommunicators.SettingsNetworkCommunicator

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory

/**
 * Gives the communicators that reach the server for one account. Their base URL is read from
 * ServerSettings each time one is made.
 */
class MailCommunicatorProvider(
    private val context: Context,
    private val preferences: Preferences,
    private val okHttpClient: OkHttpClient,
) {

    @Throws(AccountUnavailableException::class)
    fun getMailCommunicator(accountUuid: String): MailCommunicator {
        // An unknown uuid throws instead of returning null, so callers must handle
        // AccountUnavailableException.
        val account = preferences.getAccount(accountUuid) ?: throw AccountUnavailableException(accountUuid)
        return MailCommunicator(account.toAccountId(), AuthenticationModule.networkCommunicatorProvider)
    }

    fun getSettingsNetworkCommunicator(accountId: AccountId): SettingsNetworkCommunicator {
        // Building Retrofit on every call means a base URL changed through ServerSettings applies
        // to the next communicator. Retrofit rejects a base URL whose path does not end in '/'.
        val retrofit = Retrofit.Builder()
            .baseUrl(ServerSettings.getBaseUrl(context))
            .client(okHttpClient)
            .addConverterFactory(JacksonConverterFactory.create())
            .build()
        return SettingsNetworkCommunicator(
            retrofit.create(SettingsNetworkCommunicator.SettingsRestInterface::class.java),
            accountId,
        )
    }
}
