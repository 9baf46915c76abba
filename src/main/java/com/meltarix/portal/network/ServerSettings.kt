package com.meltarix.portal.network

import android.content.Context

import de.web.mobile.android.mail.R

/**
 * The base URL of the mail service, kept as a setting: every server the app reaches is found under it.
 */
object ServerSettings {
    private const val PREFS = "server_settings"
    private const val KEY_BASE_URL = "base_url"

    /**
     * A stored URL wins; the resource value is used only while none was stored.
     */
    @JvmStatic
    fun getBaseUrl(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_BASE_URL, null) ?: context.getString(R.string.server_base_url)

    @JvmStatic
    fun setBaseUrl(context: Context, baseUrl: String) {
        // apply() writes in the background. Communicators made earlier keep the URL they were
        // built with.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_BASE_URL, baseUrl).apply()
    }
}
