/*
 * Keeps the login module's flags and the referral campaign in a private shared-preferences file.
 * Each property reads straight from the file. Each write goes through apply, which updates the
 * in-memory values at once and writes to disk later, so a read right after a write sees the new
 * value.
 */
package com.meltarix.portal.android.mail.login

import android.content.Context

/**
 * The login module's own settings.
 */
class LoginModulePreferences(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var introAnimationShown: Boolean
        get() = prefs.getBoolean(KEY_INTRO_ANIMATION_SHOWN, false)
        set(value) = prefs.edit().putBoolean(KEY_INTRO_ANIMATION_SHOWN, value).apply()

    /**
     * InstallReferrerHelper sets this once the referrer has been read, even when the referrer held
     * no campaign.
     */
    var referrerChecked: Boolean
        get() = prefs.getBoolean(KEY_REFERRER_CHECKED, false)
        set(value) = prefs.edit().putBoolean(KEY_REFERRER_CHECKED, value).apply()

    var referralCampaign: String?
        get() = prefs.getString(KEY_REFERRAL_CAMPAIGN, null)
        set(value) = prefs.edit().putString(KEY_REFERRAL_CAMPAIGN, value).apply()

    companion object {
        private const val PREFS_NAME = "login_module_preferences"
        private const val KEY_INTRO_ANIMATION_SHOWN = "intro_animation_shown"
        private const val KEY_REFERRER_CHECKED = "install_referrer_checked"
        private const val KEY_REFERRAL_CAMPAIGN = "install_referral_campaign"
    }
}
