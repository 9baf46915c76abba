package com.meltarix.portal.android.mail.mailsync.network

import com.meltarix.portal.android.database.room.entities.VirtualFolderEntity
import com.meltarix.portal.android.lib.RequestException
import com.meltarix.portal.android.lib.commands.CommandException
import com.meltarix.portal.android.mail.mailsync.MailSyncModuleAdapter

/**
 * Gets the uids of a virtual folder's mails received at or after the sync point (all without
 * one), newest first, at most `amount` (all when null).
 */
class GetSmartFolderMessageIdsCommand(private val mailSyncModuleAdapter: MailSyncModuleAdapter) {

    @Throws(CommandException::class)
    fun execute(
        accountUuid: String,
        virtualFolder: VirtualFolderEntity,
        syncPoint: Long?,
        amount: Int? = null,
    ): List<String> {
        try {
            // A null sync point becomes INTERNALDATE>=0. Every mail matches that, so all uids come
            // back, up to amount.
            return mailSyncModuleAdapter.getMailSyncServiceCommunicator(accountUuid).getMessagesIds(
                mailsUri = MailSyncNetworkCommunicator.virtualFolderMailsUri(virtualFolder.remoteUid),
                condition = MailSyncNetworkCommunicator.receivedSince(syncPoint ?: 0L),
                amount = amount,
            )
        } catch (e: RequestException) {
            // Wrapped so callers handle a single CommandException type.
            throw CommandException(e)
        }
    }
}
