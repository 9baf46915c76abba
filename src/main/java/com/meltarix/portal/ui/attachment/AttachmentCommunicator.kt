package com.meltarix.portal.ui.attachment

import com.meltarix.portal.commands.mail.rest.MailActionRequests
import java.io.File
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The mail server's attachment endpoints for one account: downloading an attachment and asking
 * for a temporary URL of it. The URIs are the relative ones the server gave with the mail.
 */
class AttachmentCommunicator(
    private val mailActionRequests: MailActionRequests,
    private val okHttpClient: OkHttpClient
) {

    /** Downloads the attachment at [attachmentUri] into [target]. */
    @Throws(IOException::class)
    fun download(accountUuid: String, attachmentUri: String, target: File) {
        val request = Request.Builder().url(mailActionRequests.url(accountUuid, attachmentUri)).get().build()
        // use closes the response on every path, including the throw.
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Attachment download failed: HTTP ${response.code}")
            // A failed mkdirs is not checked; outputStream then throws FileNotFoundException,
            // which is an IOException.
            target.parentFile?.mkdirs()
            // Overwrites any file at target. A failure during the copy leaves a partial file,
            // which the caller must delete.
            target.outputStream().use { output -> response.body!!.byteStream().copyTo(output) }
        }
    }

    /** Asks the server for a temporary URL of the attachment through its [temporaryUri]. */
    @Throws(IOException::class)
    fun requestTemporaryUrl(accountUuid: String, temporaryUri: String): String {
        val request = Request.Builder()
            .url(mailActionRequests.url(accountUuid, temporaryUri))
            .post(ByteArray(0).toRequestBody(null))
            .build()
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Temporary URL request failed: HTTP ${response.code}")
            // optString gives "" for a missing key, so a missing and an empty value both fail the
            // check below.
            val url = JSONObject(response.body!!.string()).optString("temporaryURI")
            if (url.isEmpty()) throw IOException("No temporary URL in the answer")
            return url
        }
    }
}
