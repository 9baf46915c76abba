package com.meltarix.portal.android.mail.mailsync.response

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * A page of message headers of a folder or virtual folder, newest first. The body gives the mails
 * and the folder's total count; [etag] comes from the ETag header, and [isModified] is false when
 * the server answered 304 (the folder did not change since the etag that was sent).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class RestMessagesHeadersListResponse {

    /**
     * Stays empty when the body has no mails field, so callers need no null check.
     */
    var mails: List<RestMessageHeaderResponse> = emptyList()

    var totalCount: Int = 0

    /**
     * Filled from the response header after parsing. JsonIgnore stops a body field of the same
     * name from setting it.
     */
    @get:JsonIgnore
    @set:JsonIgnore
    var etag: String? = null

    /**
     * True by default, so every parsed body counts as a change. Only notModified sets it to false.
     */
    @get:JsonIgnore
    @set:JsonIgnore
    var isModified: Boolean = true

    fun hasMails(): Boolean = mails.isNotEmpty()

    companion object {
        /** The answer to a request whose etag still matches: nothing changed. */
        @JvmStatic
        fun notModified(etag: String?): RestMessagesHeadersListResponse =
            RestMessagesHeadersListResponse().also {
                it.etag = etag
                it.isModified = false
            }
    }
}
