/*
 * Describes what the mail sync code needs from its host, with almost every operation keyed by an
 * account UUID. It covers account id lookup, body downloads and message search. It also covers
 * folder ETag storage, spam settings, folder and special-folder persistence, inbox ads, and
 * handling a full-device error. Implementations decide storage and networking; callers only see
 * these signatures and their declared exceptions.
 */
package com.meltarix.portal.android.mail.mailsync

import com.meltarix.portal.android.lib.commands.CommandException
import com.meltarix.portal.android.mail.mailsync.data.Folders
import com.meltarix.portal.android.mail.mailsync.exception.QueueException
import com.meltarix.portal.android.mail.mailsync.network.MailSyncNetworkCommunicator
import com.meltarix.portal.android.mail.mailsync.response.RestMessageHeaderResponse
import com.meltarix.portal.model.Folder

interface MailSyncModuleAdapter {
    fun getAccountId(accountUUid: String): Long

    @Throws(QueueException::class)
    fun downloadTextBodies(accountUuid: String, accountId: Long, folder: Folder)

    @Throws(CommandException::class)
    fun searchForMessages(accountUuid: String, mailUuids: List<String?>): Map<String, List<RestMessageHeaderResponse>>
    fun getMailSyncServiceCommunicator(accountUuid: String): MailSyncNetworkCommunicator
    fun saveFoldersEtag(accountUuid: String, eTag: String?)

    /**
     * This takes a nullable UUID yet promises a non-null String, so implementations must return a
     * value even when no account is given.
     */
    fun getFoldersEtag(accountUuid: String?): String

    fun isSyncErrorTrackingActive(): Boolean

    @Throws(CommandException::class)
    fun refreshSpamSetting(accountUUid: String)
    fun persistNonVirtualFolders(accountUUid: String, nonVirtualFolders: List<Folders>)
    fun saveSpecialFolders(accountUuid: String, specialFolderMap: Map<String, String>)
    fun updateInboxAds(accountUuid: String, folder: Folder.ImapFolder)
    fun retrieveInboxAdsForFolderType(accountUUid: String, folderType: Int)
    fun retrieveInboxAdsForAllFolders(accountUUid: String)
    fun handleDeviceFullException(
        accountUuid: String,
        exception: Exception,
        remoteQuery: String
    )

    /**
     * Returns null when no icons apply, and the message converter reads first as the seal URI and
     * second as the trusted logo URI.
     */
    fun getTrustedMailIcons(accountUuid: String, message: RestMessageHeaderResponse): Pair<String, String>?
}
