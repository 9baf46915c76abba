package com.meltarix.portal.android.mail.mailsync.network

import com.meltarix.portal.android.database.room.entities.VirtualFolderEntity
import com.meltarix.portal.android.lib.RequestException
import com.meltarix.portal.android.lib.commands.CommandException
import com.meltarix.portal.android.mail.mailsync.MailSyncModuleAdapter
import com.meltarix.portal.android.mail.mailsync.response.RestMessagesHeadersListResponse

/**
 * Downloads message headers of a virtual folder, newest first.
 *
 * Called with an etag argument (even a null one), the folder's synced window is refreshed: the
 * newest `pageSize` mails received at or after the sync point, answered "not modified" while the
 * etag matches. Called without one, the page of `pageSize` mails received before the sync point is
 * loaded (load more). Without a sync point either call loads the newest `pageSize` mails.
 */
class DownloadSmartFolderMessagesHeadersCommand(private val mailSyncModuleAdapter: MailSyncModuleAdapter) {

    /**
     * Load more: the condition is INTERNALDATE<syncPoint, so with syncPoint 1000 only mails
     * received before 1000 come back. No etag is sent, so the answer is always full.
     */
    @Throws(CommandException::class)
    fun execute(accountUuid: String, virtualFolder: VirtualFolderEntity, pageSize: Int, syncPoint: Long? = null) =
        download(accountUuid, virtualFolder, pageSize, null, syncPoint?.let { MailSyncNetworkCommunicator.receivedBefore(it) })

    /**
     * Refresh: the condition is INTERNALDATE>=syncPoint, and the etag lets the server answer "not
     * modified".
     */
    @Throws(CommandException::class)
    fun execute(accountUuid: String, virtualFolder: VirtualFolderEntity, pageSize: Int, etag: String?, syncPoint: Long?) =
        download(accountUuid, virtualFolder, pageSize, etag, syncPoint?.let { MailSyncNetworkCommunicator.receivedSince(it) })

    private fun download(
        accountUuid: String,
        virtualFolder: VirtualFolderEntity,
        pageSize: Int,
        etag: String?,
        condition: String?,
    ): RestMessagesHeadersListResponse? {
        try {
            // listOfNotNull drops a null condition, so a missing sync point sends no date filter
            // at all.
            return mailSyncModuleAdapter.getMailSyncServiceCommunicator(accountUuid).getMessagesHeaders(
                mailsUri = MailSyncNetworkCommunicator.virtualFolderMailsUri(virtualFolder.remoteUid),
                amount = pageSize,
                conditions = listOfNotNull(condition),
                eTag = etag,
            )
        } catch (e: RequestException) {
            // Wrapped so callers handle a single CommandException type.
            throw CommandException(e)
        }
    }
}
