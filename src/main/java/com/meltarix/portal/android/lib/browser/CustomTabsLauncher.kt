package com.meltarix.portal.android.lib.browser

import android.content.Context
import android.net.Uri

import androidx.browser.customtabs.CustomTabsIntent

/**
 * Opens web pages in a custom tab of the user's browser.
 */
class CustomTabsLauncher {

    /**
     * The tab shows the page title in its toolbar; Uri.parse does not check the url.
     */
    fun openChromeTab(url: String, context: Context) {
        CustomTabsIntent.Builder()
            .setShowTitle(true)
            .build()
            .launchUrl(context, Uri.parse(url))
    }
}
