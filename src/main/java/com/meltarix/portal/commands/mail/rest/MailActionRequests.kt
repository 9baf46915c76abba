package com.meltarix.portal.commands.mail.rest

import com.meltarix.portal.android.mail.mailsync.MailSyncModuleAdapter
import dagger.Lazy
import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Requests on single mails of an account's mailbox (body download, flags, move, delete, spam, read
 * receipts, newsletter unsubscription). Mail URIs are the relative ones the server gave with the
 * mail; they resolve against the account's mailbox URL, which derives from ServerSettings.
 */
class MailActionRequests(
    private val mailSyncModuleAdapter: Lazy<MailSyncModuleAdapter>,
    private val okHttpClient: OkHttpClient
) {

    /** The URL of [uri] (relative to a mail list, or absolute) in the account's mailbox. */
    fun url(accountUuid: String, uri: String): HttpUrl =
        mailSyncModuleAdapter.get().getMailSyncServiceCommunicator(accountUuid).resolve(uri)

    /** The answer's text; throws when the request fails or the answer is not successful. */
    @Throws(IOException::class)
    fun get(url: HttpUrl, accept: String): String {
        // Only the Accept header is set; authorization is left to the shared client.
        val request = Request.Builder().url(url).header("Accept", accept).get().build()
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("GET $url failed: HTTP ${response.code}")
            // An answer without a body gives an empty string, not null.
            return response.body?.string().orEmpty()
        }
    }

    /** Sends [method] with an optional JSON body; true when the server answered with success. */
    @Throws(IOException::class)
    fun send(method: String, url: HttpUrl, json: JSONObject? = null): Boolean {
        // OkHttp rejects POST, PUT and PATCH without a body, so those get an empty body with no
        // content type. DELETE is sent without a body unless JSON is given.
        val body = json?.toString()?.toRequestBody(JSON)
            ?: if (method == "DELETE") null else ByteArray(0).toRequestBody(null)
        val request = Request.Builder().url(url).method(method, body).build()
        // Only the status is used; the response is closed without reading its body.
        okHttpClient.newCall(request).execute().use { response -> return response.isSuccessful }
    }

    private companion object {
        /**
         * The charset is stated explicitly so the server decodes the JSON as UTF-8.
         */
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
