package com.meltarix.portal.android.mail.mailsync.network

import android.content.Context
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.meltarix.portal.android.lib.RequestException
import com.meltarix.portal.android.mail.mailsync.data.FoldersResponse
import com.meltarix.portal.android.mail.mailsync.exception.ResponseCodeException
import com.meltarix.portal.android.mail.mailsync.response.MailUriHelper
import com.meltarix.portal.android.mail.mailsync.response.RestMessagesHeadersListResponse
import com.meltarix.portal.network.ServerSettings
import java.io.IOException
import java.net.URLEncoder
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory

/**
 * Talks to the mail service for one account: folder list, message headers and message id lists of
 * a folder or virtual folder, the search by mail ids and text bodies. The account's mailbox lies
 * at `<base URL>mailbox/<account uuid>/`, the base URL coming from [ServerSettings].
 *
 * A request that cannot be sent throws a [RequestException] caused by the IOException; an answer
 * with an unexpected status throws a [RequestException] caused by a [ResponseCodeException].
 */
class MailSyncNetworkCommunicator(
    context: Context,
    accountUuid: String,
    private val authorization: String,
    private val okHttpClient: OkHttpClient,
) {

    /** The account's mailbox on the server; relative mail URIs resolve against it. */
    val mailboxUrl: HttpUrl =
        (ServerSettings.getBaseUrl(context) + MAILBOX_PATH + encodePathSegment(accountUuid) + "/").toHttpUrl()

    /** Built on first use: callers that only resolve mail URIs need no Retrofit. */
    private val restInterface: MailSyncRetrofitRestInterface by lazy {
        // Retrofit requires a base URL ending in "/"; mailboxUrl is always built with the trailing
        // slash.
        Retrofit.Builder()
            .baseUrl(mailboxUrl)
            .client(okHttpClient)
            .addConverterFactory(JacksonConverterFactory.create(objectMapper))
            .build()
            .create(MailSyncRetrofitRestInterface::class.java)
    }

    /** The folder list with its etag; the list is null when it did not change since [eTag]. */
    @Throws(RequestException::class)
    fun listFolders(eTag: String?): Pair<FoldersResponse?, String?> {
        // A missing etag is sent as an empty string.
        val response = execute(restInterface.listFolders(authorization, eTag.orEmpty()))
        // On 304, the list is null and the etag sent is handed back, so the caller keeps it for
        // the next request.
        return if (response.code() == HTTP_NOT_MODIFIED) {
            null to eTag
        } else {
            response.body() to response.headers()[HEADER_ETAG]
        }
    }

    /**
     * Headers of the mails under [mailsUri] (see [folderMailsUri], [virtualFolderMailsUri]),
     * newest first, at most [amount] (all when null), each condition narrowing the list. With an
     * [eTag] that still matches, the answer is not modified and holds no mails.
     */
    @Throws(RequestException::class)
    fun getMessagesHeaders(
        mailsUri: String,
        amount: Int?,
        conditions: List<String>,
        eTag: String?,
    ): RestMessagesHeadersListResponse {
        val response = execute(restInterface.getMessagesHeaders(authorization, mailsUri, amount, conditions, eTag.orEmpty()))
        // The header is read before the status check, so a 304 with a fresh ETag returns that one.
        // Without the header, the etag sent is kept.
        val etag = response.headers()[HEADER_ETAG]
        if (response.code() == HTTP_NOT_MODIFIED) {
            return RestMessagesHeadersListResponse.notModified(etag ?: eTag)
        }
        // A success without a body becomes an empty response rather than null. The etag always
        // comes from this answer's header, even when null.
        return (response.body() ?: RestMessagesHeadersListResponse()).also { it.etag = etag }
    }

    /** The mail URIs under [mailsUri] matching [condition], newest first. */
    @Throws(RequestException::class)
    fun getMessagesIds(mailsUri: String, condition: String, amount: Int?): List<String> {
        val response = execute(restInterface.getMessagesIds(authorization, mailsUri, condition, amount))
        // use closes the body; a missing body gives an empty list.
        val body = response.body()?.use { it.string() }.orEmpty()
        return parseUriList(body)
    }

    /** Headers of the mails matching a search [query] (see SearchByMailIdTermBuilder). */
    @Throws(RequestException::class)
    fun searchMessages(query: String, amount: Int): RestMessagesHeadersListResponse {
        // Query values go through HttpUrl, so OkHttp encodes the search query.
        val url = mailboxUrl.newBuilder()
            .addPathSegment(SEARCH_PATH)
            .addQueryParameter("absoluteURI", "false")
            .addQueryParameter("query", query)
            .addQueryParameter("amount", amount.toString())
            .build()
        val body = get(url, MESSAGES_MEDIA_TYPE)
        return objectMapper.readValue(body, RestMessagesHeadersListResponse::class.java)
    }

    /** The plain text body of a mail, from its mail body URI. */
    @Throws(RequestException::class)
    fun downloadTextBody(mailBodyUri: String): String = get(resolve(mailBodyUri), TEXT_MEDIA_TYPE)

    /** The URL a mail, body or attachment URI of an answer names. */
    fun resolve(uri: String): HttpUrl {
        val path = MailUriHelper.ensureDoubleBackPath(uri)!!
        // An absolute URI is used as is. A relative one loses its leading "../../" and resolves
        // against the mailbox: "../../mails/42" becomes <mailboxUrl>mails/42.
        return if (path.contains("://")) path.toHttpUrl() else mailboxUrl.resolve(path.removePrefix(DOUBLE_BACK_PATH))!!
    }

    @Throws(RequestException::class)
    private fun get(url: HttpUrl, accept: String): String {
        val request = Request.Builder().url(url)
            .header("Authorization", authorization)
            .header("Accept", accept)
            .header("Accept-Charset", "utf-8")
            .build()
        try {
            // use closes the response on every path.
            okHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // Any non-2xx status fails here, 304 included, since these requests send no
                    // etag.
                    throw RequestException("Request failed with ${response.code}", ResponseCodeException(response.code))
                }
                return response.body?.string().orEmpty()
            }
        } catch (e: IOException) {
            throw RequestException("Request failed", e)
        }
    }

    @Throws(RequestException::class)
    private fun <T> execute(call: Call<T>): Response<T> {
        // A RuntimeException raised while reading the answer is also turned into a
        // RequestException, so callers catch one type.
        val response = try {
            call.execute()
        } catch (e: IOException) {
            throw RequestException("Request failed", e)
        } catch (e: RuntimeException) {
            throw RequestException("Answer could not be read", e)
        }
        // A 304 passes through, so listFolders and getMessagesHeaders can tell "not modified"
        // apart. Every other non-2xx status throws with its code.
        if (!response.isSuccessful && response.code() != HTTP_NOT_MODIFIED) {
            throw RequestException("Request failed with ${response.code()}", ResponseCodeException(response.code()))
        }
        return response
    }

    companion object {
        private const val MAILBOX_PATH = "mailbox/"
        private const val SEARCH_PATH = "search"
        private const val DOUBLE_BACK_PATH = "../../"
        private const val HEADER_ETAG = "ETag"
        private const val HTTP_NOT_MODIFIED = 304
        private const val MESSAGES_MEDIA_TYPE = "application/vnd.ui.trinity.messages+json"
        private const val TEXT_MEDIA_TYPE = "text/plain"

        /** The JSON reader of every answer; fields the app does not know are skipped. */
        @JvmStatic
        val objectMapper: ObjectMapper = ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

        /** The mails URI of a real folder, by its folder identifier (remote uid). */
        @JvmStatic
        fun folderMailsUri(folderUid: String): String = "folders/" + encodePathSegment(folderUid) + "/mails"

        /** The mails URI of a virtual folder, by its remote uid. */
        @JvmStatic
        fun virtualFolderMailsUri(virtualFolderUid: String): String =
            "virtualfolders/" + encodePathSegment(virtualFolderUid) + "/mails"

        /** Condition: mails received at or after [millis]. */
        @JvmStatic
        fun receivedSince(millis: Long): String = "INTERNALDATE>=$millis"

        /** Condition: mails received before [millis]. */
        @JvmStatic
        fun receivedBefore(millis: Long): String = "INTERNALDATE<$millis"

        /** The URIs of a text/uri-list body (comment lines skipped), in the form mails are stored. */
        @JvmStatic
        fun parseUriList(body: String): List<String> =
            body.lineSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
                .mapNotNull { MailUriHelper.ensureDoubleBackPath(it) }
                .toList()

        /**
         * URLEncoder encodes for forms, where a space becomes "+". A path segment needs %20
         * instead. A "+" in the input is already %2B, so "a b/c" becomes "a%20b%2Fc".
         */
        private fun encodePathSegment(segment: String): String =
            URLEncoder.encode(segment, "UTF-8").replace("+", "%20")
    }
}
