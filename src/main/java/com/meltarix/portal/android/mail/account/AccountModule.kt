package com.meltarix.portal.android.mail.account

import android.content.Context

import com.meltarix.portal.account.Preferences
import com.meltarix.portal.android.mail.account.manager.AccountManager

/**
 * The account module: holds the app context and the account store it is handed at start, and
 * gives the other modules the [AccountManager] over them.
 */
object AccountModule {
    lateinit var context: Context
        private set
    lateinit var preferences: Preferences
        private set

    /**
     * Built on first read from preferences, so init must run before this is read; a later init
     * does not rebuild it.
     */
    val accountManager: AccountManager by lazy { AccountManager(preferences) }

    @JvmStatic
    fun init(context: Context, preferences: Preferences) {
        this.context = context
        this.preferences = preferences
    }
}
