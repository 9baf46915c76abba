package com.meltarix.portal.mail.maillist.data

/**
 * A mail list showing the results of a search for [query].
 */
data class SearchQueryRepresentation(
    val accountId: Long,
    val query: String
) : MailListRepresentation
