package com.meltarix.portal.commands.mail

import com.meltarix.portal.android.lib.RequestException
import com.meltarix.portal.android.lib.commands.CommandException
import com.meltarix.portal.android.mail.mailsync.MailSyncModuleAdapter
import com.meltarix.portal.android.mail.mailsync.network.MailSyncNetworkCommunicator
import com.meltarix.portal.android.mail.mailsync.network.MailSyncNetworkCommunicator.Companion.folderMailsUri
import com.meltarix.portal.android.mail.mailsync.network.MailSyncNetworkCommunicator.Companion.receivedBefore
import com.meltarix.portal.android.mail.mailsync.network.MailSyncNetworkCommunicator.Companion.receivedSince
import com.meltarix.portal.android.mail.mailsync.response.RestMessagesHeadersListResponse
import dagger.Lazy

/**
 * Makes the commands with which the folder sync reads a real folder from the mail service. Every
 * header list comes newest first; a command whose request fails throws a [CommandException]
 * caused by the [RequestException].
 */
class CommandFactory(private val mailSyncModuleAdapter: Lazy<MailSyncModuleAdapter>) {

    /** Initial sync: the newest [amount] headers of the folder. */
    fun getDownloadMessagesSyncCommand(
        accountUuid: String,
        folderUid: String,
        amount: Int,
    ): Command<RestMessagesHeadersListResponse> = headersCommand(accountUuid, folderUid, amount, emptyList(), null)

    /** The newest [amount] headers of the folder, "not modified" while [etag] matches. */
    fun getSimpleDownloadMessagesSyncCommand(
        accountUuid: String,
        folderUid: String,
        amount: Int,
        etag: String?,
    ): Command<RestMessagesHeadersListResponse> = headersCommand(accountUuid, folderUid, amount, emptyList(), etag)

    /**
     * All headers of mails received at or after [syncPoint], "not modified" while the folder's
     * revision [etag] matches.
     */
    fun getDownloadMessagesAfterWithRevisionSyncCommand(
        accountUuid: String,
        folderUid: String,
        syncPoint: Long,
        etag: String?,
    ): Command<RestMessagesHeadersListResponse> =
        headersCommand(accountUuid, folderUid, null, listOf(receivedSince(syncPoint)), etag)

    /** Load more: the [amount] newest headers of mails received before [syncPoint]. */
    fun getDownloadMessagesBeforeSyncCommand(
        accountUuid: String,
        folderUid: String,
        amount: Int,
        syncPoint: Long?,
    ): Command<RestMessagesHeadersListResponse> =
        headersCommand(accountUuid, folderUid, amount, listOfNotNull(syncPoint?.let { receivedBefore(it) }), null)

    /**
     * The uids of the folder's mails received at or after [syncPoint] (all without one), newest
     * first, at most [amount] (all when null).
     */
    fun getGetMessagesAfterIdsSyncCommand(
        accountUuid: String,
        folderUid: String,
        syncPoint: Long?,
        amount: Int?,
    ): Command<Set<String>> = Command {
        // LinkedHashSet keeps the server's newest-first order and drops any uid that appears
        // twice.
        request {
            // Without a sync point, receivedSince(0) is sent, which asks for the whole folder.
            communicator(accountUuid)
                .getMessagesIds(folderMailsUri(folderUid), receivedSince(syncPoint ?: 0L), amount)
                .toCollection(LinkedHashSet())
        }
    }

    /**
     * A null amount sets no count limit, an empty conditions list adds no filter, and a null etag
     * always gets a full answer.
     */
    private fun headersCommand(
        accountUuid: String,
        folderUid: String,
        amount: Int?,
        conditions: List<String>,
        etag: String?,
    ): Command<RestMessagesHeadersListResponse> = Command {
        // The request is built only when the command runs, not when the factory creates it.
        request { communicator(accountUuid).getMessagesHeaders(folderMailsUri(folderUid), amount, conditions, etag) }
    }

    /**
     * A new communicator for each run, so a command built earlier still uses the access token
     * stored at the time it runs.
     */
    private fun communicator(accountUuid: String): MailSyncNetworkCommunicator =
        mailSyncModuleAdapter.get().getMailSyncServiceCommunicator(accountUuid)

    /**
     * Only RequestException is wrapped; any other exception reaches the caller unchanged.
     */
    private inline fun <T> request(block: () -> T): T =
        try {
            block()
        } catch (e: RequestException) {
            throw CommandException(e)
        }
}
