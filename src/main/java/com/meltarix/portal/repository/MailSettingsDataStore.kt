package com.meltarix.portal.repository

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The shortest time between two reads of the server's mail settings for one account. */
internal val MIN_TIME_BETWEEN_SYNC = TimeUnit.MINUTES.toMillis(15)

/**
 * Also the file name; every call of getDatastore must resolve to the same file.
 */
private const val DATASTORE_NAME = "mail_settings"

/** The uuids of the accounts whose last push of a setting to the server failed. */
private val SYNC_FAILED_ACCOUNTS = stringSetPreferencesKey("sync_failed_accounts")

/**
 * Keyed by absolute path, so every caller gets the one instance created for that file.
 */
private val dataStores = mutableMapOf<String, DataStore<Preferences>>()

/** One DataStore per file, as DataStore allows only one active instance for a file. */
internal fun getDatastore(context: Context): DataStore<Preferences> = synchronized(dataStores) {
    val file = context.preferencesDataStoreFile(DATASTORE_NAME)
    dataStores.getOrPut(file.absolutePath) { PreferenceDataStoreFactory.create { file } }
}

/** The accounts whose last push failed; null when none was ever stored. */
internal fun Flow<Preferences>.syncFailedAccounts(): Flow<Set<String>?> = map { it[SYNC_FAILED_ACCOUNTS] }

/** A successful push takes the account off the failed list, a failed one puts it on. */
internal fun MutablePreferences.syncSuccessfulEdit(isSuccessful: Boolean, accountUuId: String) {
    // Never stored reads as an empty set, so the first edit works without a prior value.
    val failed = this[SYNC_FAILED_ACCOUNTS].orEmpty()
    // Set operations make repeats harmless: failing twice lists the account once, succeeding when
    // not listed changes nothing.
    this[SYNC_FAILED_ACCOUNTS] = if (isSuccessful) failed - accountUuId else failed + accountUuId
}
