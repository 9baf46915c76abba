package com.meltarix.portal.android.mail.mailsync.network

import com.meltarix.portal.android.database.room.entities.VirtualFolderEntity
import com.meltarix.portal.android.lib.RequestException
import com.meltarix.portal.android.lib.commands.CommandException
import com.meltarix.portal.android.mail.mailsync.MailSyncModuleAdapter
import com.meltarix.portal.android.mail.mailsync.response.RestMessagesHeadersListResponse

/**
 * Downloads message headers of a virtual folder, newest first.
 *
 * With an [execute] etag the folder's synced window is refreshed: the newest `pageSize` mails
 * received at or after the sync point, answered "not modified" while the etag matches. Without an
 * etag the page of `pageSize` mails received before the sync point is loaded (load more); without
 * a sync point the newest `pageSize` mails.
 */
class DownloadSmartFolderMessagesHeadersCommand(private val mailSyncModuleAdapter: MailSyncModuleAdapter) {

    @Throws(CommandException::class)
    fun execute(
        accountUuid: String,
        virtualFolder: VirtualFolderEntity,
        pageSize: Int,
        etag: String? = null,
        syncPoint: Long? = null,
    ): RestMessagesHeadersListResponse? {
        val conditions = when {
            syncPoint == null -> emptyList()
            etag != null -> listOf(MailSyncNetworkCommunicator.receivedSince(syncPoint))
            else -> listOf(MailSyncNetworkCommunicator.receivedBefore(syncPoint))
        }
        try {
            return mailSyncModuleAdapter.getMailSyncServiceCommunicator(accountUuid).getMessagesHeaders(
                mailsUri = MailSyncNetworkCommunicator.virtualFolderMailsUri(virtualFolder.remoteUid),
                amount = pageSize,
                conditions = conditions,
                eTag = etag,
            )
        } catch (e: RequestException) {
            throw CommandException(e)
        }
    }
}
