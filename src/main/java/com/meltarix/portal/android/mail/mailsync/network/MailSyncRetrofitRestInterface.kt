/*
 * Declares the Retrofit endpoints for mail sync: listing folders, listing message headers and
 * listing message ids. Each call receives the Authorization header value ready-made. Two calls
 * also send If-None-Match with an eTag, so the server can answer a conditional request. Each
 * request carries absoluteURI=false.
 */
package com.meltarix.portal.android.mail.mailsync.network

import com.meltarix.portal.android.mail.mailsync.data.FoldersResponse
import com.meltarix.portal.android.mail.mailsync.response.RestMessagesHeadersListResponse
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Path
import retrofit2.http.Query

internal interface MailSyncRetrofitRestInterface {
    @Headers(
        "Accept: application/vnd.ui.trinity.folders-v3+json",
        "Accept-Charset: utf-8"
    )
    @GET("folders?absoluteURI=false")
    fun listFolders(
        @Header("Authorization") accessToken: String,
        @Header("If-None-Match") eTag: String
    ): Call<FoldersResponse>

    @Headers(
        "Accept: application/vnd.ui.trinity.messages+json",
        "Accept-Charset: utf-8"
    )
    /**
     * With encoded = true, mailsUri goes into the path as given, so any slashes it contains stay
     * as path separators. Each entry in conditions becomes its own condition parameter. A null
     * amount leaves that parameter out.
     */
    @GET("{mailsURI}?absoluteURI=false&orderBy=INTERNALDATE%20desc&tagsShowAll=true")
    fun getMessagesHeaders(
        @Header("Authorization") accessToken: String,
        @Path(value = "mailsURI", encoded = true) mailsUri: String,
        @Query("amount") numberOfMessages: Int?,
        @Query("condition") conditions: List<String>,
        @Header("If-None-Match") eTag: String
    ): Call<RestMessagesHeadersListResponse>

    @Headers(
        "Accept: text/uri-list",
        "Accept-Charset: utf-8"
    )
    /**
     * The result is a raw ResponseBody because the Accept type is text/uri-list, which the caller
     * reads itself.
     */
    @GET("{mailsURI}?absoluteURI=false&orderBy=INTERNALDATE%20desc")
    fun getMessagesIds(
        @Header("Authorization") accessToken: String,
        @Path(value = "mailsURI", encoded = true) mailsUri: String,
        @Query("condition") condition: String,
        @Query("amount") maxAmount: Int?
    ): Call<ResponseBody>
}
