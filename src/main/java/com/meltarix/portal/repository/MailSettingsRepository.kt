/*
 * Keeps an account's OneInboxActive setting in step between the local Account and the server.
 * Pushes go through setOneInboxActive, which records in a DataStore whether the push succeeded.
 * synchronizeOneInboxActiveState reads that record: after a failed push it pushes the local value
 * again, otherwise it pulls the server value into the account. synchronizeIfNecessary throttles
 * these calls with an in-memory map of last pull times per account uuid.
 */
package com.meltarix.portal.repository

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.Preferences as DataStorePreferences

import com.meltarix.portal.account.Account
import com.meltarix.portal.account.Preferences
import com.meltarix.portal.android.lib.LoginException
import com.meltarix.portal.android.lib.RequestException
import com.meltarix.portal.android.mail.account.data.AccountUnavailableException
import com.meltarix.portal.network.MailCommunicatorProvider
import com.meltarix.portal.network.modulecommunicators.Setting
import com.meltarix.portal.network.modulecommunicators.SettingsNetworkCommunicator
import com.meltarix.portal.util.TimeProvider

import dagger.Lazy

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull

import timber.log.Timber

class MailSettingsRepository(
    private val mailCommunicatorProvider: Lazy<MailCommunicatorProvider>,
    private val appContext: Context,
    private val preferences: Preferences,
    private val timeProvider: TimeProvider,
    private val backgroundDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {

    internal val dataStore: DataStore<DataStorePreferences> by lazy {
        getDatastore(appContext)
    }

    /**
     * Keyed by account uuid and written only after a pull that returns a non-null body, so failed
     * pulls and pushes leave it unchanged and the next call tries again. It is not persisted, so a
     * new instance syncs on its first call.
     */
    private var lastSync = mutableMapOf<String, Long>()

    /**
     * Looks the account up on every call and throws AccountUnavailableException when the uuid has
     * no stored account. Neither setOneInboxActive nor the synchronize methods catch it, so it
     * reaches their callers.
     */
    private fun getCommunicator(accountUuId: String): SettingsNetworkCommunicator = mailCommunicatorProvider
        .get()
        .getSettingsNetworkCommunicator(
            preferences.getAccount(accountUuId)?.toAccountId()
                ?: throw AccountUnavailableException(),
        )

    /**
     * Network exceptions and non-successful responses both store a failed push, so the next
     * synchronizeOneInboxActiveState pushes again instead of reading the server value.
     */
    suspend fun setOneInboxActive(accountUuId: String, isOneInboxChosen: Boolean) {
        try {
            val response =
                getCommunicator(accountUuId).postSetting(Setting.OneInboxActive, isOneInboxChosen)
            setSyncSuccessful(accountUuId, response.isSuccessful)
        } catch (e: RequestException) {
            setSyncSuccessful(accountUuId, false)
        } catch (e: LoginException) {
            setSyncSuccessful(accountUuId, false)
        }
    }

    /**
     * Compare the local value of OneInboxActive with the value on the server and set local value if needed.
     */
    internal suspend fun synchronizeOneInboxActiveState(account: Account) {
        val accountUuId = account.uuid
        val localStateIsSynced = wasLastSyncSuccessful(accountUuId)
        // After a failed push the local value wins and is sent, and the server value is not read
        // in this call.
        if (!localStateIsSynced) {
            setOneInboxActive(accountUuId, account.isOneInboxChosen)
        } else {
            try {
                val response = getCommunicator(accountUuId).getSetting(Setting.OneInboxActive)
                if (response.isSuccessful) {
                    val isOneInboxActiveOnServer = response.body()
                    // A successful response with a null body changes nothing, and lastSync stays
                    // as it was.
                    if (isOneInboxActiveOnServer != null) {
                        account.isOneInboxChosen = isOneInboxActiveOnServer
                        // Only a true value marks OneInbox as used, and a false value never clears
                        // that mark.
                        if (isOneInboxActiveOnServer) {
                            account.setHasUsedOneInbox()
                        }
                        account.save(preferences)
                        lastSync[accountUuId] = timeProvider.currentTimeMillis
                    }
                } else if (response.code() == 404) {
                    setOneInboxActive(accountUuId, account.isOneInboxChosen)
                }
            } catch (exception: RequestException) {
                Timber.d(
                    "RequestException while synchronizeOneInboxActiveState(" +
                            "${account.uuid}): ${exception.message}",
                )
            } catch (exception: LoginException) {
                Timber.d(
                    "LoginException while synchronizeOneInboxActiveState(" +
                            "${account.uuid}): ${exception.message}",
                )
            }
        }
        Timber.d(
            "synchronizeOneInboxActiveState() localStateIsSynced = $localStateIsSynced, " +
                    "isOneInboxChosen = ${account.isOneInboxChosen}",
        )
    }

    // skips the synchronization if the last successful one was less than MIN_TIME_BETWEEN_SYNC ago
    internal suspend fun synchronizeIfNecessary(account: Account, onFinished: suspend () -> Unit = {}) {
        val lastSyncTime: Long = lastSync[account.uuid] ?: 0L
        // An account with no entry counts as last synced at 0. For example, with a last pull at
        // 1000 and the current time at 1500, the sync runs only if 500 is at least
        // MIN_TIME_BETWEEN_SYNC. onFinished runs only when the sync is not skipped.
        if (timeProvider.currentTimeMillis - lastSyncTime < MIN_TIME_BETWEEN_SYNC) return
        synchronizeOneInboxActiveState(account)
        onFinished()
    }

    /**
     * True unless the uuid is among the stored accounts whose last push failed, so an empty or
     * missing store counts as synced.
     */
    internal suspend fun wasLastSyncSuccessful(accountUuId: String) =
        accountUuId !in dataStore.data.syncFailedAccounts().firstOrNull().orEmpty()

    internal suspend fun setSyncSuccessful(accountUuId: String, isSuccessful: Boolean) {
        dataStore.edit { it.syncSuccessfulEdit(isSuccessful, accountUuId) }
    }
}
