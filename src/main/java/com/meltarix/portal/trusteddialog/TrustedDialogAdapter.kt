package com.meltarix.portal.trusteddialog

import android.content.Context

import com.meltarix.portal.android.mail.trusteddialog.TrustedDialogModuleAdapter
import com.meltarix.portal.network.ServerSettings

import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * The app side of the trusted dialog module: resolves logo addresses against the mail server's base
 * URL.
 */
class TrustedDialogAdapter(private val context: Context) : TrustedDialogModuleAdapter {
    override fun resolveTrustedLogoUri(trustedLogoUri: String): String? =
        ServerSettings.getBaseUrl(context).toHttpUrl().resolve(trustedLogoUri)?.toString()
}
