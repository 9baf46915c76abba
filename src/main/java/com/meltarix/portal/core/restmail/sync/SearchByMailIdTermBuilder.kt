package com.meltarix.portal.core.restmail.sync

import com.meltarix.portal.android.mail.mailsync.response.MailUriHelper

/**
 * Builds the search query that finds mails by their ids.
 */
object SearchByMailIdTermBuilder {

    /**
     * One term per mail, at most [limit], joined by OR: `mailid:"a" OR mailid:"b"`. Each term
     * holds the mail id of the mail uid (see [MailUriHelper.parseMailId]).
     */
    @JvmStatic
    fun generateCompositeMailQueryRepresentation(mailUids: Collection<String?>, limit: Int): String =
        mailUids.filterNotNull()
            .take(limit)
            .joinToString(" OR ") { "mailid:\"${MailUriHelper.parseMailId(it)}\"" }
}
