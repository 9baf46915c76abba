/*
 * Backs the login screen. It decides whether the intro animation plays and exposes a force-update
 * flag as LiveData. It forwards start and stop events to the reach tracker and launches background
 * work in viewModelScope, so that work is cancelled when the ViewModel is cleared. Apart from that
 * flag, all state lives in the injected collaborators.
 */
package com.meltarix.portal.android.mail.login.view

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.meltarix.portal.android.mail.login.LoginModuleAdapter
import com.meltarix.portal.android.mail.login.LoginModulePreferences
import com.meltarix.portal.android.mail.login.account.AccountCleanupHelper
import com.meltarix.portal.android.mail.login.registration.InstallReferrerHelper
import com.meltarix.portal.android.mail.tracking.ReachTracker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import kotlin.coroutines.CoroutineContext

class LoginActivityViewModel(
    private var reachTracker: ReachTracker? = null,
    private val loginModuleAdapter: LoginModuleAdapter,
    private val backgroundDispatcher: CoroutineContext = Dispatchers.IO,
    private val loginPreferences: LoginModulePreferences,
    private val accountCleanupHelper: AccountCleanupHelper,
    private val installReferrerHelper: InstallReferrerHelper
) : ViewModel() {
    /**
     * Written with postValue, so the check may run on any thread; observers read it through the
     * read-only view below.
     */
    private val _isForceUpdateRequired: MutableLiveData<Boolean> = MutableLiveData()
    val isForceUpdateRequired: LiveData<Boolean>
        get() = _isForceUpdateRequired

    /**
     * True only on a first run with no accounts whose animation has not yet been recorded;
     * introAnimationShown must be called afterwards or it plays again.
     */
    fun showIntroAnimation(): Boolean {
        return loginModuleAdapter.accountListSize() == 0
            && !loginPreferences.introAnimationShown
    }

    fun introAnimationShown() {
        loginPreferences.introAnimationShown = true
    }

    val isScreenshotEnabled: Boolean
        get() = loginModuleAdapter.isScreenshotEnabled

    /**
     * Runs on backgroundDispatcher, which is IO unless a test injects another context.
     */
    fun downloadCocosConfigs() {
        viewModelScope.launch(backgroundDispatcher) {
            loginModuleAdapter.downloadCocosConfigs()
        }
    }

    /**
     * Does nothing when the adapter turns reach tracking off or no tracker was supplied.
     */
    fun stopReachTracking() {
        if (loginModuleAdapter.useReachTracking()) {
            reachTracker?.onActivityStop()
        }
    }

    fun startReachTracking() {
        if (loginModuleAdapter.useReachTracking()) {
            reachTracker?.onActivityStart()
        }
    }

    fun checkCocosForceAppUpdate() {
        // If several values are posted before the main thread runs, observers receive only the
        // last one.
        _isForceUpdateRequired.postValue(loginModuleAdapter.isForceUpdateRequired)
    }

    fun removePreviousAccounts() {
        accountCleanupHelper.cleanupAccounts()
    }

    /**
     * Uses viewModelScope's default main dispatcher rather than backgroundDispatcher; the returned
     * Job lets a caller join or cancel it.
     */
    fun checkForInstallationReferral(): Job {
        return viewModelScope.launch {
            installReferrerHelper.persistReferralCampaign()
        }
    }
}
