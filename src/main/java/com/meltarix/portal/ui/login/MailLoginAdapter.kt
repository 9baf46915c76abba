package com.meltarix.portal.ui.login

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.meltarix.portal.MailApplication
import com.meltarix.portal.account.Preferences
import com.meltarix.portal.android.database.room.dao.AccountDao
import com.meltarix.portal.android.database.room.entities.AccountEntity
import com.meltarix.portal.android.mail.account.data.AccountBrand
import com.meltarix.portal.android.mail.login.LoginModuleAdapter
import com.meltarix.portal.cocosconfig.ConfigUpdater
import com.meltarix.portal.featuretoggle.FeatureManager
import com.meltarix.portal.network.ServerSettings
import com.meltarix.portal.trackingcrashes.CrashManager
import com.meltarix.portal.ui.HostActivity

import java.io.IOException

import timber.log.Timber

/**
 * The app side of the login module: accounts in [Preferences] and the account table, the feature
 * config, the sign-in server's address from [ServerSettings] and crash reporting.
 */
class MailLoginAdapter(
    private val context: Context,
    private val preferences: Preferences,
    private val configUpdater: ConfigUpdater,
    private val featureManager: FeatureManager,
    private val crashManager: CrashManager,
    private val accountDao: AccountDao,
) : LoginModuleAdapter {

    /**
     * Tokens are keyed by account uuid plus suffix; for uuid "abc" the keys are "abc.accessToken"
     * and "abc.refreshToken".
     */
    private val tokenStore = context.getSharedPreferences(TOKEN_STORE_NAME, Context.MODE_PRIVATE)

    override val isScreenshotEnabled: Boolean
        get() = MailApplication.isScreenshotsEnabled()

    override val isForceUpdateRequired: Boolean
        get() = featureManager.features.forceAppUpdate

    override val loginPageUrl: String
        get() = signInBaseUrl

    override val signInBaseUrl: String
        get() = ServerSettings.getBaseUrl(context) + SIGN_IN_PATH

    override fun accountListSize(): Int = preferences.accounts.size

    /**
     * A failed download is only logged; the login continues with the config already present.
     */
    override fun downloadCocosConfigs() {
        try {
            configUpdater.updateConfig()
        } catch (e: IOException) {
            Timber.w(e, "Feature config download failed")
        }
    }

    /** Reach tracking counts the app's users, so it runs while no account has been added yet. */
    override fun useReachTracking(): Boolean = preferences.accounts.isEmpty()

    /**
     * Accounts without an email are skipped, and duplicate addresses collapse into one.
     */
    override fun getAlreadyAddedEmails(): Set<String> =
        preferences.accounts.mapNotNull { it.email }.toSet()

    override fun addAccount(email: String, brand: String, accessToken: String, refreshToken: String) {
        val account = preferences.newAccount()
        account.email = email
        // brand keeps the number of the brand string, and euebrand keeps the string as given.
        account.brand = AccountBrand.getFromString(brand).number
        account.euebrand = brand
        account.isUsingOAuth = true
        // commit() writes synchronously, so the tokens are on disk before the account is saved. An
        // account saved without them is removed by removeIncompleteAccounts.
        tokenStore.edit()
            .putString(account.uuid + KEY_ACCESS_TOKEN, accessToken)
            .putString(account.uuid + KEY_REFRESH_TOKEN, refreshToken)
            .commit()
        account.save(preferences)
        // The account table mirrors the Preferences id and uuid; removeIncompleteAccounts deletes
        // both together.
        accountDao.insertOrReplace(AccountEntity(account.id, account.uuid))
        // The new account becomes the one in use.
        preferences.setLastUsedAccountId(account.id)
    }

    override fun onAccountAdded(activity: Activity) {
        // CLEAR_TOP closes any activities above an existing HostActivity in the task.
        activity.startActivity(Intent(activity, HostActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    /** The access token the login stored for the account, or null before its login finished. */
    fun getAccessToken(accountUuid: String): String? = tokenStore.getString(accountUuid + KEY_ACCESS_TOKEN, null)

    /** An account without tokens never finished its login, so it cannot be used. */
    override fun removeIncompleteAccounts() {
        // Only the refresh token decides; an account that has it but lacks an access token is
        // kept.
        preferences.accounts
            .filter { tokenStore.getString(it.uuid + KEY_REFRESH_TOKEN, null) == null }
            .forEach {
                preferences.deleteAccount(it)
                accountDao.delete(AccountEntity(it.id, it.uuid))
            }
    }

    /** Stand-in for the app store's install referrer (not the real service): every install is organic. */
    override fun getInstallReferrer(): String? = "utm_source=store&utm_medium=organic&utm_campaign=organic"

    override fun submitHandledCrash(throwable: Throwable, tag: String) {
        crashManager.submitHandledCrash(throwable, tag)
    }

    companion object {
        private const val SIGN_IN_PATH = "signin/"
        private const val TOKEN_STORE_NAME = "login_tokens"
        private const val KEY_ACCESS_TOKEN = ".accessToken"
        private const val KEY_REFRESH_TOKEN = ".refreshToken"
    }
}
