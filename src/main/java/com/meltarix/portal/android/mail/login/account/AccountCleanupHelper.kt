package com.meltarix.portal.android.mail.login.account

import com.meltarix.portal.android.mail.login.LoginModuleAdapter

/**
 * Removes the accounts that an earlier, unfinished login left in the app before a new login starts.
 */
class AccountCleanupHelper(private val loginModuleAdapter: LoginModuleAdapter) {
    /**
     * Only forwards to the app's adapter; the app decides which accounts count as incomplete.
     */
    fun cleanupAccounts() {
        loginModuleAdapter.removeIncompleteAccounts()
    }
}
