/*
 * Supplies ViewModelProvider with a LoginActivityViewModel built from collaborators injected once
 * into the factory. The background dispatcher is always Dispatchers.IO. A request for any other
 * class throws.
 */
package com.meltarix.portal.android.mail.login.view

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.meltarix.portal.android.mail.login.LoginModuleAdapter
import com.meltarix.portal.android.mail.login.LoginModulePreferences
import com.meltarix.portal.android.mail.login.account.AccountCleanupHelper
import com.meltarix.portal.android.mail.login.registration.InstallReferrerHelper
import com.meltarix.portal.android.mail.tracking.ReachTracker

import kotlinx.coroutines.Dispatchers

class LoginActivityViewModelFactory(
    private val reachTracker: ReachTracker,
    private val loginModuleAdapter: LoginModuleAdapter,
    private val loginModulePreferences: LoginModulePreferences,
    private val accountCleanupHelper: AccountCleanupHelper,
    private val installReferrerHelper: InstallReferrerHelper
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts supertypes such as ViewModel itself, and every accepted
        // type can hold the new instance, so the unchecked cast holds.
        if (modelClass.isAssignableFrom(LoginActivityViewModel::class.java)) {
            // The arguments after the named ones are positional, so they must stay in the
            // constructor's parameter order.
            return LoginActivityViewModel(
                reachTracker,
                loginModuleAdapter,
                backgroundDispatcher = Dispatchers.IO,
                loginPreferences = loginModulePreferences,
                accountCleanupHelper,
                installReferrerHelper
            ) as T
        } else {
            throw IllegalArgumentException(
                "Only LoginActivityViewModel can be created by this factory"
            )
        }
    }
}
