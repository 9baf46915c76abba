package com.meltarix.portal.android.mail.login

import android.app.Activity

/**
 * What the login module needs from the app: its accounts, settings, feature config and crash
 * reporting.
 */
interface LoginModuleAdapter {
    /**
     * Implemented by the app and handed over once through LoginModule.init; this module reads
     * every member through LoginModule.adapter.
     */
    val isScreenshotEnabled: Boolean

    /** True when the downloaded feature config asks for an app update before login. */
    val isForceUpdateRequired: Boolean

    /** Address of the web login page. */
    val loginPageUrl: String

    /** Base address of the sign-in server's code grant endpoints. */
    val signInBaseUrl: String

    fun accountListSize(): Int

    fun downloadCocosConfigs()

    fun useReachTracking(): Boolean

    /** Login names of the accounts that are already in the app. */
    fun getAlreadyAddedEmails(): Set<String>

    /** Adds the account that a code grant login returned. */
    fun addAccount(email: String, brand: String, accessToken: String, refreshToken: String)

    /** Opens the app's mailbox after a login added an account. */
    fun onAccountAdded(activity: Activity)

    /** Removes accounts that were left behind by an unfinished login. */
    fun removeIncompleteAccounts()

    /** Referrer that the app store handed over at install time, or null. */
    fun getInstallReferrer(): String?

    fun submitHandledCrash(throwable: Throwable, tag: String)
}
