package com.meltarix.portal.commands.mail.rest

import com.meltarix.portal.android.lib.RequestException
import com.meltarix.portal.android.lib.commands.CommandException
import com.meltarix.portal.android.mail.mailsync.MailSyncModuleAdapter
import com.meltarix.portal.android.mail.mailsync.response.RestMessageHeaderResponse
import dagger.Lazy

/**
 * Runs a search on the mail service and groups the headers found by the folder they lie in.
 */
class SearchRequestExecutor(private val mailSyncModuleAdapter: Lazy<MailSyncModuleAdapter>) {

    /**
     * Headers of the mails matching [query], keyed by the identifier (remote uid) of their folder.
     */
    @Throws(CommandException::class)
    fun searchForMessages(accountUuid: String, query: String): Map<String, List<RestMessageHeaderResponse>> {
        // RequestException is wrapped, so callers only need to handle CommandException.
        val response = try {
            // At most SEARCH_AMOUNT (100) headers come back per search, however many mails match.
            mailSyncModuleAdapter.get().getMailSyncServiceCommunicator(accountUuid).searchMessages(query, SEARCH_AMOUNT)
        } catch (e: RequestException) {
            throw CommandException(e)
        }
        // A header without an attribute or a folder identifier is grouped under an empty key, not
        // dropped.
        return response.mails.groupBy { it.attribute?.folderIdentifier.orEmpty() }
    }

    private companion object {
        const val SEARCH_AMOUNT = 100
    }
}
