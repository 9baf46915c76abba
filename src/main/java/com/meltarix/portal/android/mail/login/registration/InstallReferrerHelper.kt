/*
 * Reads the install referrer only until a stored flag says it was checked. The referrer is fetched
 * on the IO dispatcher, its campaign is saved, and then the flag is set.
 */
package com.meltarix.portal.android.mail.login.registration

import android.net.Uri

import com.meltarix.portal.android.mail.login.LoginModuleAdapter
import com.meltarix.portal.android.mail.login.LoginModulePreferences

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the install referrer once and keeps its campaign in the login preferences.
 */
class InstallReferrerHelper(
    private val loginModuleAdapter: LoginModuleAdapter,
    private val loginModulePreferences: LoginModulePreferences
) {
    suspend fun persistReferralCampaign() {
        if (loginModulePreferences.referrerChecked) {
            return
        }
        val referrer = withContext(Dispatchers.IO) { loginModuleAdapter.getInstallReferrer() }
        if (!referrer.isNullOrEmpty()) {
            // Prefixing "?" lets the referrer parse as a query string. For example,
            // "utm_source=x&utm_campaign=spring" stores "spring"; a referrer without that
            // parameter is stored whole.
            loginModulePreferences.referralCampaign =
                Uri.parse("?$referrer").getQueryParameter(PARAM_CAMPAIGN) ?: referrer
        }
        // The flag is set even for a null or empty referrer, so the adapter is not asked again.
        loginModulePreferences.referrerChecked = true
    }

    companion object {
        private const val PARAM_CAMPAIGN = "utm_campaign"
    }
}
