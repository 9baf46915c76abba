package com.meltarix.portal.featuretoggle

import android.content.Context

import com.meltarix.portal.account.Account
import com.meltarix.portal.account.Preferences
import com.meltarix.portal.cocosconfig.ConfigUpdater
import com.meltarix.portal.cocosconfig.network.FeaturesJson

import timber.log.Timber

/**
 * Answers which features are on: globally from the last feature config the server sent (kept on
 * the device), and per account from that and the account's own flags.
 */
class FeatureManager(context: Context, private val preferences: Preferences) {

    /**
     * Private to the app; holds the config JSON as the server sent it.
     */
    private val store = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE)

    /**
     * Volatile so a config set on one thread is seen by readers on other threads without locking.
     */
    @Volatile
    var features: FeaturesJson = load()
        private set

    /**
     * With nothing stored, as on first start, or a stored config that fails to parse, the
     * FeaturesJson() defaults apply.
     */
    private fun load(): FeaturesJson =
        store.getString(KEY_CONFIG, null)?.let {
            try {
                ConfigUpdater.parse(it)
            } catch (e: Exception) {
                Timber.w(e, "Stored feature config is unreadable")
                null
            }
        } ?: FeaturesJson()

    /** Keeps [json] (the config as the server sent it) and answers from [parsed] from now on. */
    fun setFeatureConfig(json: String, parsed: FeaturesJson) {
        // apply() writes in the background, and features changes at once, so answers switch before
        // the write is done.
        store.edit().putString(KEY_CONFIG, json).apply()
        features = parsed
    }

    fun isFeatureEnabled(feature: FeatureEnum): Boolean = feature.isEnabledIn(features)

    /**
     * One Inbox needs the account's active flag and the user's choice, the newsletter web view
     * the account's flag; other features only the global flag.
     */
    fun isFeatureActivatedForAccount(account: Account?, feature: FeatureEnum): Boolean {
        // Account flags only narrow the global flag and never widen it.
        if (account == null || !isFeatureEnabled(feature)) return false
        return when (feature) {
            FeatureEnum.ONE_INBOX -> account.isOneInboxActive && account.isOneInboxChosen
            FeatureEnum.NEWSLETTER_WEB_VIEW -> account.isNewsletterWebViewActive
            else -> true
        }
    }

    /** False for ids of no stored account, such as the unified inbox. */
    fun isFeatureActivatedForAccount(accountId: Long, feature: FeatureEnum): Boolean =
        isFeatureActivatedForAccount(preferences.getAccount(accountId), feature)

    private companion object {
        const val STORE_NAME = "feature_config"
        const val KEY_CONFIG = "features_json"
    }
}
