package com.meltarix.portal.core

import com.meltarix.android.pgp.PgpModulePlugin
import com.meltarix.portal.account.Preferences
import com.meltarix.portal.commands.mail.rest.MailActionRequests
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The app's side of the PGP module: the account's secret key ring is kept by the mail server
 * (protected by the account's PGP password) and fetched from there when a mail is decrypted.
 */
class MailPgpModulePlugin(
    private val preferences: Preferences,
    private val mailActionRequests: MailActionRequests,
    private val okHttpClient: OkHttpClient
) : PgpModulePlugin {

    /**
     * Returns null for an unknown account or when the server has no key (404); any other error
     * status throws IOException.
     */
    override fun getSecretKeyRing(accountId: Long): String? {
        val account = preferences.getAccount(accountId) ?: return null
        // The relative path resolves against the account's mailbox URL.
        val url = mailActionRequests.url(account.uuid, SECRET_KEY_PATH)
        okHttpClient.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            if (response.code == HTTP_NOT_FOUND) return null
            if (!response.isSuccessful) throw IOException("Secret key request failed: HTTP ${response.code}")
            return response.body!!.string()
        }
    }

    private companion object {
        const val SECRET_KEY_PATH = "pgp/secretkey"
        const val HTTP_NOT_FOUND = 404
    }
}
