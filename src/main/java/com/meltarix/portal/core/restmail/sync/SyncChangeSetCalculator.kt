package com.meltarix.portal.core.restmail.sync

import com.meltarix.portal.android.database.room.entities.MailEntity
import com.meltarix.portal.android.mail.mailsync.data.MailSyncRepository
import com.meltarix.portal.android.mail.mailsync.repo.VirtualFolderRepository
import com.meltarix.portal.android.mail.mailsync.response.RestMessageHeaderResponse
import com.meltarix.portal.android.mail.mailsync.response.RestMessagesHeadersListResponse
import com.meltarix.portal.android.mail.mailsync.sync.MailSyncAccount
import com.meltarix.portal.android.mail.mailsync.sync.SyncChangeSet
import com.meltarix.portal.model.Folder

/**
 * Works out what a sync answer changes locally, from the stored mails, the headers of the answer
 * and the list of mail uids the server holds from the sync point on:
 * - insert: headers of mails not stored yet;
 * - update: headers of stored mails whose flags (read, answered, forwarded, starred, new,
 *   attachments) differ, or that lie in another folder;
 * - delete: stored mails whose uid is neither in the server's uid list nor in the answer.
 */
class SyncChangeSetCalculator(
    private val mailSyncRepository: MailSyncRepository,
    private val virtualFolderRepository: VirtualFolderRepository,
) {

    /**
     * A stored mail also counts as an update when it is stored in another folder, so a move on the
     * server moves it here. folderEtag is not read.
     */
    fun calculateChangeSetForFolder(
        account: MailSyncAccount,
        folder: Folder.ImapFolder,
        folderEtag: String?,
        response: RestMessagesHeadersListResponse,
        remoteIds: Set<String>,
    ): SyncChangeSet {
        // Only stored mails whose uid appears in the answer are loaded. Mails not in the answer
        // can only be deleted, never updated.
        val storedMails = storedMailsByUid(account.accountUuid, response.mails)
        val (toInsert, toUpdate) = splitInsertsAndUpdates(response.mails, storedMails) {
            storedMails[it.mailURI]?.folderId != folder.folderId
        }
        val responseUids = response.mails.map { it.mailURI }.toSet()
        // A stored mail is kept if its uid is in remoteIds or in the answer. Example: stored a, b,
        // c; remoteIds {a}; answer {b}; so only c is deleted.
        val toDelete = mailSyncRepository.getMailIdsInFolder(folder)
            .filter { it.remoteMailUid !in remoteIds && it.remoteMailUid !in responseUids }
            .map { it.id }
        return SyncChangeSet(toInsert, toUpdate, toDelete)
    }

    /**
     * Change sets of a virtual folder's answer, keyed by the uid of the real folder each mail
     * lies in (its attribute's folder identifier); a stored mail not yet linked to the virtual
     * folder counts as update, so the link is made. The mails the virtual folder no longer holds
     * are deleted under the key [remoteVirtualFolderUid].
     */
    fun calculateChangeSetForVirtualFolder(
        remoteVirtualFolderUid: String,
        virtualFolder: Folder.VirtualFolder,
        folderEtag: String?,
        response: RestMessagesHeadersListResponse,
        messagesIds: Set<String>,
    ): MutableMap<String, SyncChangeSet> {
        val accountUuid = virtualFolderRepository.getVirtualFolder(virtualFolder)?.accountUid.orEmpty()
        val storedMails = storedMailsByUid(accountUuid, response.mails)
        // Uids of the stored mails that are already linked to this virtual folder.
        val linkedUids = mailSyncRepository.getMailUidsLinkedTo(virtualFolder, storedMails.keys.toList()).toSet()
        val changeSets = linkedMapOf<String, SyncChangeSet>()
        // One change set per real folder the answer's mails lie in.
        response.mails.groupBy { it.attribute?.folderIdentifier.orEmpty() }.forEach { (folderUid, mails) ->
            val (toInsert, toUpdate) = splitInsertsAndUpdates(mails, storedMails) { it.mailURI !in linkedUids }
            changeSets[folderUid] = SyncChangeSet(toInsert, toUpdate)
        }
        val responseUids = response.mails.map { it.mailURI }.toSet()
        // Same rule as the folder case, applied to the mails synced into the virtual folder.
        val toDelete = mailSyncRepository.getSyncedMailIds(virtualFolder)
            .filter { it.remoteMailUid !in messagesIds && it.remoteMailUid !in responseUids }
            .map { it.id }
        changeSets[remoteVirtualFolderUid] = SyncChangeSet(messagesToDelete = toDelete)
        return changeSets
    }

    private fun storedMailsByUid(accountUuid: String, mails: List<RestMessageHeaderResponse>): Map<String, MailEntity> =
        mailSyncRepository.getMailsByRemoteUids(accountUuid, mails.map { it.mailURI }).associateBy { it.remoteMailUid }

    /**
     * A mail that is not stored is inserted. A stored mail is updated when its flags changed or
     * alsoUpdate holds. A stored, unchanged mail lands in neither list.
     */
    private fun splitInsertsAndUpdates(
        mails: List<RestMessageHeaderResponse>,
        storedMails: Map<String, MailEntity>,
        alsoUpdate: (RestMessageHeaderResponse) -> Boolean,
    ): Pair<List<RestMessageHeaderResponse>, List<RestMessageHeaderResponse>> {
        val toInsert = mutableListOf<RestMessageHeaderResponse>()
        val toUpdate = mutableListOf<RestMessageHeaderResponse>()
        mails.forEach { mail ->
            val stored = storedMails[mail.mailURI]
            when {
                stored == null -> toInsert.add(mail)
                hasChanged(stored, mail) || alsoUpdate(mail) -> toUpdate.add(mail)
            }
        }
        return toInsert to toUpdate
    }

    /**
     * Unread and seen are opposites, so equal values mean the read state changed. Example: stored
     * unread = true and server isSeen = true gives true. A header without attribute counts as not
     * new.
     */
    private fun hasChanged(stored: MailEntity, mail: RestMessageHeaderResponse): Boolean =
        stored.unread == mail.isSeen ||
            stored.answered != mail.isReplied ||
            stored.forwarded != mail.isForwarded ||
            stored.starred != mail.isFlagged ||
            stored.isNew != (mail.attribute?.new ?: false) ||
            stored.hasAttachments != mail.hasAttachments()
}
