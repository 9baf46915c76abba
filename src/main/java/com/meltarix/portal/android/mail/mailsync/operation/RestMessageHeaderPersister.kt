/*
 * Writes mail headers fetched over REST into the local mail database for one IMAP folder, through
 * three entry points: a search import, a plain insert-or-replace, and a folder delta of deletes,
 * updates and adds. Each entry point first writes or updates the mail rows. It then rebuilds
 * virtual folder links and stores attachments, because both later steps find the mails again in
 * the DB by remote uid or folder. Index-keyed maps carry trusted dialog images, discount offers
 * and schema.org flags beside each list of entities. After a folder delta, inbox ads are refreshed
 * for that folder.
 */
package com.meltarix.portal.android.mail.mailsync.operation

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import android.text.TextUtils
import com.meltarix.portal.android.database.room.RoomMailProvider
import com.meltarix.portal.android.database.room.entities.MailEntity
import com.meltarix.portal.android.database.room.entities.MailVirtualFolderXRefEntity
import com.meltarix.portal.android.mail.mailsync.MailSyncModuleAdapter
import com.meltarix.portal.android.mail.mailsync.data.MailSyncRepository
import com.meltarix.portal.android.mail.mailsync.data.RestMessageHeaderResponseConverter
import com.meltarix.portal.android.mail.mailsync.data.TrinityAttachmentConverter
import com.meltarix.portal.android.mail.mailsync.response.DiscountOffer
import com.meltarix.portal.android.mail.mailsync.response.RestMessageHeaderResponse
import com.meltarix.portal.android.mail.types.MailSyncState
import com.meltarix.portal.model.Folder.ImapFolder
import dagger.Lazy
import dagger.Reusable
import timber.log.Timber

/**
 * Holds no mutable state of its own, so one instance can serve every call; all persistence goes
 * through mailSyncRepository or the content resolver.
 */
@Reusable
class RestMessageHeaderPersister(
    private val restMessageHeaderResponseConverter: RestMessageHeaderResponseConverter,
    private val context: Context,
    private val trinityAttachmentConverter: TrinityAttachmentConverter,
    val mailSyncRepository: MailSyncRepository,
    private val mailSyncModuleAdapter: Lazy<MailSyncModuleAdapter>
) {

    /**
     * Insert mails from search results into the DB.
     * Mails that are already present are only updated, the others are inserted as not hidden.
     */
    fun insertMailsFromSearchIntoFolder(
        accountId: Long,
        accountUuid: String,
        folder: ImapFolder,
        messagesToAdd: List<RestMessageHeaderResponse>,
        syncPointMillis: Long
    ) {
        // A set turns the per-message contains check below into a hash lookup instead of a scan
        // over every uid of the account.
        val loadedMails = mailSyncRepository.getMailUidsForAccount(accountUuid).toSet()

        // Collects rows only for mails not yet in the DB, so they can be written in one bulkInsert
        // after the loop.
        val contentValuesList = arrayListOf<ContentValues>()

        messagesToAdd.forEach { messageHeaderResponse ->

            if (loadedMails.contains(messageHeaderResponse.mailURI)) {
                // mail already loaded, we might only need to update minimal information
                val mailUid = messageHeaderResponse.mailURI

                // If no entity comes back for a uid that was listed a moment ago, the message is
                // skipped silently.
                mailSyncRepository.getMailByRemoteUuid(accountUuid, mailUid)?.let { mailEntity ->
                    updateMailEntityWithMessageHeaderResponse(folder, messageHeaderResponse, mailEntity, false)
                        .also {
                            // The entity is mutated in place and saved; passing false keeps its
                            // syncStatus and never clears an existing isSynced flag.
                            mailSyncRepository.updateNonSuspend(mailEntity)
                        }
                }
            } else {
                // mail not loaded, we'll need to insert it into the DB as well
                val internalDate = messageHeaderResponse.attribute.internalDate.toLong()
                // A mail counts as synced and visible only if its internal date is at or after the
                // sync point. For example, with syncPointMillis = 1000, a mail dated 999 is
                // inserted not synced and not visible, and a mail dated 1000 is inserted synced and
                // visible.
                val markSynced = internalDate >= syncPointMillis
                val markVisible = internalDate >= syncPointMillis

                val contentValues =
                    restMessageHeaderResponseConverter
                        .fillMailHeadersContentValues(
                            context, messageHeaderResponse, accountId, accountUuid, folder, markSynced,
                            markVisible, false, 2
                        )

                // put replaces any isHidden value the converter may already have written into
                // these values.
                contentValues.put("isHidden", 0)

                contentValuesList.add(contentValues)
            }
        }

        // The no-update mail URI is the target for the rows; the returned count can be lower than
        // the list size and is only logged.
        val rowsInserted = context.contentResolver
            .bulkInsert(
                RoomMailProvider.getMailUriWithNoUpdate(RoomMailProvider.getAuthority(context)),
                contentValuesList.toTypedArray()
            )
        Timber.d("Inserted $rowsInserted search results into the DB, while we tried to insert ${contentValuesList.size}")

        // Runs for all messages, loaded or new, and must come after the insert so the new rows can
        // be found by uid.
        createVirtualFolderXRefs(accountUuid, messagesToAdd)

        // Attachments go last because insertAttachments looks up each mail id by folder and uid,
        // which exists only after the insert.
        messagesToAdd.filter { it.hasAttachments() }.forEach { attachmentInfo ->
            insertAttachments(attachmentInfo, folder)
        }
    }

    /**
     * Inserts or replaces the given mails in the DB, keeping locally downloaded content of existing mails.
     */
    fun insertMailsToFolder(
        accountId: Long,
        accountUuid: String,
        folder: ImapFolder,
        messagesToInsert: List<RestMessageHeaderResponse>
    ) {
        val mailUids = messagesToInsert.map { it.mailURI }

        // associateBy keeps the last entity for a repeated remoteMailUid.
        val mailEntities = mailSyncRepository.getMailsByRemoteUids(accountUuid, mailUids).associateBy { it.remoteMailUid }
        val trustedDialogImages = mutableMapOf<Int, ArrayList<String>>()
        val schemaOrgEmails = mutableMapOf<Int, Boolean>()
        val discountOffers = mutableMapOf<Int, List<DiscountOffer>>()

        // The index keys trustedDialogImages, discountOffers and schemaOrgEmails, so each entry must
        // stay in step with the position of its entity in the list passed to
        // insertOrReplaceMailsList.
        val mailEntitiesToInsert = messagesToInsert.mapIndexed { index, mailHeaderResponse ->
            trustedDialogImages[index] = extractTrustedDialogImages(mailHeaderResponse)
            discountOffers[index] = extractTrustedDialogDiscountOffers(mailHeaderResponse)
            schemaOrgEmails[index] = mailHeaderResponse.attribute?.schemaOrgEmail ?: false

            // Reusing the existing id makes the replace overwrite the same row, and the copied
            // preview, body and download fields keep locally fetched content.
            val existingMail = mailEntities[mailHeaderResponse.mailURI]
            restMessageHeaderResponseConverter.convertToMailEntity(
                existingMail?.id,
                context,
                mailHeaderResponse,
                accountId,
                accountUuid,
                folder,
                isSynced = true,
                isVisible = true,
                previewDownloaded = existingMail?.previewDownloaded ?: 0,
                textBody = existingMail?.textBody,
                preview = existingMail?.preview,
                bodyUri = existingMail?.bodyUri,
                bodyDownloaded = existingMail?.bodyDownloaded
            )
        }
        // Entities and the three index-keyed maps are passed together, so list order must not
        // change between building and this call.
        mailSyncRepository.insertOrReplaceMailsList(mailEntitiesToInsert, trustedDialogImages, discountOffers, schemaOrgEmails)

        // Links are rebuilt after the write so that mails inserted just now are included.
        createVirtualFolderXRefs(accountUuid, messagesToInsert)

        messagesToInsert.filter { it.hasAttachments() }.forEach { mailAttachmentInfo ->
            insertAttachments(mailAttachmentInfo, folder)
        }
    }

    /**
     * Updates data in the DB for the given folder.
     */
    fun updateFolder(
        accountId: Long,
        accountUuid: String,
        folder: ImapFolder,
        messagesToDelete: Iterable<Long?>,
        messagesToUpdate: Iterable<RestMessageHeaderResponse>,
        messagesToAdd: Iterable<RestMessageHeaderResponse>
    ) {
        // Deletes run first; null ids are dropped, and an empty list is still passed on.
        mailSyncRepository.deleteMailsByIds(messagesToDelete.filterNotNull())

        val mailUids = messagesToUpdate.map { it.mailURI }

        // Only mails already stored are updated; a header whose uid has no row is dropped by the
        // mapNotNull below.
        val mailsToUpdate = mailSyncRepository.getMailsByRemoteUids(accountUuid, mailUids).associateBy { it.remoteMailUid }

        val mailsEntities = messagesToUpdate.mapNotNull { headerResponse ->
            mailsToUpdate[headerResponse.mailURI]?.let { mailEntity ->
                updateMailEntityWithMessageHeaderResponse(folder, headerResponse, mailEntity)
            }
        }

        // The entities changed by updateMailEntityWithMessageHeaderResponse with the default
        // markAsSynced, so each becomes SYNCED and visible.
        mailSyncRepository.updateList(mailsEntities)

        // Updated mails already have known ids, so attachments go straight to
        // insertAttachmentsToDatabase without the hasAttachments check or the constraint catch in
        // insertAttachments.
        messagesToUpdate.forEach { messageInfo ->
            mailsToUpdate[messageInfo.mailURI]?.id?.let { mailId ->
                insertAttachmentsToDatabase(messageInfo, mailId)
            }
        }

        val trustedDialogImages = mutableMapOf<Int, ArrayList<String>>()
        val discountOffers = mutableMapOf<Int, List<DiscountOffer>>()
        val schemaOrgEmails = mutableMapOf<Int, Boolean>()

        // New mails get a null id and no local preview or body, so every one starts with nothing
        // downloaded.
        val mailsEntitiesToInsert = messagesToAdd.mapIndexed { index, mailHeaderResponse ->
            trustedDialogImages[index] = extractTrustedDialogImages(mailHeaderResponse)
            discountOffers[index] = extractTrustedDialogDiscountOffers(mailHeaderResponse)
            schemaOrgEmails[index] = mailHeaderResponse.attribute.schemaOrgEmail
            restMessageHeaderResponseConverter.convertToMailEntity(
                null,
                context,
                mailHeaderResponse,
                accountId,
                accountUuid,
                folder,
                true,
                true,
                0,
                null,
                null,
                null,
                null
            )
        }
        mailSyncRepository.insertOrReplaceMailsList(mailsEntitiesToInsert, trustedDialogImages, discountOffers, schemaOrgEmails)

        // Both added and updated headers take part, so links of updated mails are replaced as
        // well.
        createVirtualFolderXRefs(accountUuid, messagesToAdd + messagesToUpdate)

        messagesToAdd.filter { it.hasAttachments() }.forEach { mailAttachmentInfo ->
            insertAttachments(mailAttachmentInfo, folder)
        }
        // Ads are refreshed only after every DB write for the folder has finished; get() resolves
        // the lazily injected adapter.
        mailSyncModuleAdapter.get().updateInboxAds(accountUuid, folder)
    }

    /**
     * Gives the image string of each promotion image, or an empty list when the header has no
     * properties.
     */
    private fun extractTrustedDialogImages(mailHeaderResponse: RestMessageHeaderResponse): ArrayList<String> {
        return if (mailHeaderResponse.attribute.properties != null) {
            ArrayList(mailHeaderResponse.attribute.properties!!.getPromotionImages().map { it.image })
        } else {
            ArrayList()
        }
    }

    private fun extractTrustedDialogDiscountOffers(mailHeaderResponse: RestMessageHeaderResponse): List<DiscountOffer> {
        // Returns an empty list when either properties or its discount offers are null.
        return mailHeaderResponse.attribute.properties?.discountOffers ?: emptyList()
    }

    /**
     * Creates [MailVirtualFolderXRefEntity] X-Refs between mails and virtual folders passed on [messageHeaders]
     *
     * @param messageHeaders It is supposed to contain all message headers that were inserted and updated
     */
    private fun createVirtualFolderXRefs(accountUuid: String, messageHeaders: List<RestMessageHeaderResponse>) {
        // The lookups, the delete of old links and the insert of new ones all run in the single
        // block handed to runInTransaction.
        mailSyncRepository.runInTransaction {
            val mailUids = messageHeaders.map { it.mailURI }
            val existingVirtualFolders = mailSyncRepository.getVirtualFolders(accountUuid)
            // Mails are read back from the DB, so a header whose mail was never stored gets no
            // links.
            val mailsWithVirtualFolderInfo = mailSyncRepository.getMailsByRemoteUids(accountUuid, mailUids)

            val headerByUid = messageHeaders.associateBy { it.mailURI }

            val mailsWithVirtualFolderInfoXRefs = mailsWithVirtualFolderInfo.map { mail ->
                val headerInfo = headerByUid[mail.remoteMailUid]
                // A null header gives no links for that mail, but the mail still has its old links
                // deleted below.
                val mailVirtualFolderXRefEntities = headerInfo?.let { message ->
                    message.attribute.virtualFolderIdentifiers
                        .map { virtualFolderId ->
                            val existingVirtualFolder = existingVirtualFolders.firstOrNull {
                                // virtual folder identifiers are matched against the remote uid of the virtual folder
                                it.remoteUid == virtualFolderId
                            }

                            // Unknown identifiers become null here and are removed by
                            // filterNotNull after flatten.
                            existingVirtualFolder?.let {
                                MailVirtualFolderXRefEntity(
                                    mailId = mail.id,
                                    virtualFolderLocalId = it.id
                                )
                            }
                        }
                }.orEmpty()

                mailVirtualFolderXRefEntities
            }.flatten().filterNotNull()

            // Every mail of these headers has its old links deleted, so a mail whose header now
            // lists no known virtual folder leaves the virtual folders it was in.
            val mailIds = mailsWithVirtualFolderInfo.map { it.id }.toSet()
            mailSyncRepository.deleteXRefsByMailIds(mailIds)
            mailSyncRepository.insertOrUpdateXRefs(mailsWithVirtualFolderInfoXRefs)
        }
    }

    /**
     * Mutates and returns the same entity; the search path passes false so it does not change sync
     * state.
     */
    private fun updateMailEntityWithMessageHeaderResponse(
        folder: ImapFolder,
        messageHeaderResponse: RestMessageHeaderResponse,
        mailEntity: MailEntity,
        markAsSynced: Boolean = true
    ): MailEntity {
        // Setting folderId moves the mail into the given folder even if it was stored under
        // another one.
        mailEntity.folderId = folder.folderId
        mailEntity.unread = !messageHeaderResponse.isSeen
        mailEntity.forwarded = messageHeaderResponse.isForwarded
        mailEntity.answered = messageHeaderResponse.isReplied
        mailEntity.starred = messageHeaderResponse.isFlagged
        // The enum ordinal is what gets stored, so reordering MailSyncState would change the
        // meaning of saved values.
        if (markAsSynced) mailEntity.syncStatus = MailSyncState.SYNCED.ordinal
        mailEntity.hasAttachments = messageHeaderResponse.hasAttachments()
        mailEntity.hasNonInlineAttachments = messageHeaderResponse.hasNonInlineAttachments()
        // True only when both the submission and the deny submission URIs are present; one alone
        // gives false.
        mailEntity.dispositionNotificationExpected =
            messageHeaderResponse.dispositionNotificationSubmissionUri != null &&
                    messageHeaderResponse.denyDispositionNotificationSubmissionUri != null
        mailEntity.mailBodyUri = messageHeaderResponse.mailBodyURI
        // The OR means this can set isSynced but never clear it: false with a synced entity stays
        // true.
        mailEntity.isSynced = markAsSynced || mailEntity.isSynced
        // Any mail touched here becomes visible, whatever it was before.
        mailEntity.visible = true
        mailEntity.isNew = messageHeaderResponse.attribute.new
        return mailEntity
    }

    private fun insertAttachments(mailAttachmentInfo: RestMessageHeaderResponse, folder: ImapFolder) {
        val mailUid = mailAttachmentInfo.mailURI

        // Skips mails with an empty uid or no attachments before doing the id lookup.
        if (!TextUtils.isEmpty(mailUid) && mailAttachmentInfo.hasAttachments()) {
            val mailId = mailSyncRepository.getMailId(folder, mailUid)

            // Attachments are written only for a positive id; any other value skips the mail.
            if (mailId > 0L) {
                try {
                    insertAttachmentsToDatabase(mailAttachmentInfo, mailId)
                } catch (e: SQLiteConstraintException) {
                    Timber.e(
                        "SQLiteConstraintException while trying to insert mail attachment for " +
                                mailAttachmentInfo.mailURI, e
                    )
                }
            }
        }
    }

    private fun insertAttachmentsToDatabase(mailAttachmentInfo: RestMessageHeaderResponse, mailId: Long) {
        val attachments = mailAttachmentInfo.attachments.attachment
        // The converter ties each attachment entity to the given mail id.
        val attachmentEntities = trinityAttachmentConverter.convertToAttachmentEntity(attachments, mailId)

        // An empty result skips the repository call, so mails whose attachment list converts to
        // nothing write no rows.
        if (attachmentEntities.isNotEmpty()) {
            mailSyncRepository.insertAttachmentListBlocking(attachmentEntities)
        }
    }
}
