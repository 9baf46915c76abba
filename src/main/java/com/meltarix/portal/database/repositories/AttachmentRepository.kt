package com.meltarix.portal.database.repositories

import com.meltarix.portal.android.database.room.MailDatabase
import com.meltarix.portal.android.database.room.entities.AttachmentEntity
import com.meltarix.android.pgp.PgpKeyStore
import com.meltarix.android.pgp.PgpModule
import com.meltarix.portal.event.PublicKeyAttachmentEvent
import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.ui.attachment.Attachment
import io.reactivex.Observable
import java.io.File

/**
 * Attachments of stored mails, as the mail view handles them.
 */
class AttachmentRepository(private val database: MailDatabase) {

    /**
     * The attachment DAO is taken once from the database.
     */
    private val attachmentDao = database.attachmentDao()

    /**
     * The communicator is fetched from the application component on first use, not when the
     * repository is created.
     */
    private val attachmentCommunicator by lazy { ComponentProvider.getApplicationComponent().attachmentCommunicator }

    fun getAttachmentsBlocking(mailId: Long): List<Attachment> = attachmentDao.getAttachments(mailId).map(::toAttachment)

    fun getAttachmentBlocking(attachmentId: Long): Attachment? = attachmentDao.getAttachment(attachmentId)?.let(::toAttachment)

    /** An OpenPGP public key: sent as application/pgp-keys or as an .asc file. */
    fun isAttachmentPublicKeyFile(contentType: String?, fileName: String?): Boolean =
        contentType.equals(PGP_KEYS_CONTENT_TYPE, ignoreCase = true) ||
            fileName?.endsWith(PGP_KEY_FILE_EXTENSION, ignoreCase = true) == true

    /** The uuid of the account that holds the mail. */
    fun getAccountUuidOfMail(mailId: Long): String? = database.mailDao().getMailBlocking(mailId)?.accountUid

    /** Remembers where the attachment's content was downloaded to. */
    fun setAttachmentFileUri(attachmentId: Long, fileUri: String) {
        // An unknown attachment id changes nothing. Only fileUri is replaced.
        attachmentDao.getAttachment(attachmentId)?.let { attachmentDao.update(it.copy(fileUri = fileUri)) }
    }

    /**
     * Asks the server for a temporary URL of the mail's attachment at [attachmentUri], for the
     * cloud app to fetch it from.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getSaveToCloudObservable(mailId: Long, attachmentUri: String, accountId: Long): Observable<String> =
        Observable.fromCallable {
            // Throws NoSuchElementException when no attachment has this download uri. fromCallable
            // hands any throw to the subscriber as an error.
            val attachment = getAttachmentsBlocking(mailId).first { it.downloadUri == attachmentUri }
            // A mail with no stored account, or an attachment without a temporary uri, ends the
            // observable with an error.
            val accountUuid = getAccountUuidOfMail(mailId)!!
            attachmentCommunicator.requestTemporaryUrl(accountUuid, attachment.temporaryUri!!)
        }

    /**
     * Imports the public key(s) of the downloaded [attachment] into the PGP module for the mail's
     * account. The event says whether the file held a key.
     */
    fun triggerPgpKeyImport(attachment: Attachment): Observable<PublicKeyAttachmentEvent> =
        Observable.fromCallable {
            // The mail must still be stored; its account decides which key store receives the
            // keys.
            val accountId = database.mailDao().getMailBlocking(attachment.mailId)!!.accountId
            // The whole file is read into memory. fileUri must be set, as setAttachmentFileUri
            // does after a download.
            val keyData = File(android.net.Uri.parse(attachment.fileUri!!).path!!).readBytes()
            // Each element is one imported key ring. An empty result means the file held no key.
            val imported = PgpModule.keyStore.importPublicKeys(accountId, keyData)
            // The fingerprint is taken from the first ring only. The user ids come from all rings.
            PublicKeyAttachmentEvent(
                attachment.id,
                imported.isNotEmpty(),
                imported.firstOrNull()?.let { PgpKeyStore.fingerprintOf(it) },
                imported.flatMap { ring -> ring.publicKey.userIDs.asSequence().toList() }
            )
        }

    /**
     * The entity's remoteUri becomes the attachment's temporaryUri, which getSaveToCloudObservable
     * sends to the server.
     */
    private fun toAttachment(entity: AttachmentEntity) = Attachment(
        id = entity.uid,
        name = entity.name ?: "",
        mailId = entity.mailId,
        size = entity.size,
        status = entity.status,
        storageUri = entity.storageUri,
        error = entity.error,
        temporaryUri = entity.remoteUri,
        downloadUri = entity.downloadUri,
        attachmentId = entity.attachmentId,
        contentId = entity.contentId,
        storageLocation = entity.storageLocation,
        contentType = entity.mimeType,
        fileName = entity.fileName,
        isInline = entity.isInline,
        fileUri = entity.fileUri
    )

    /**
     * Both values are compared ignoring case, so "KEY.ASC" matches as well.
     */
    private companion object {
        const val PGP_KEYS_CONTENT_TYPE = "application/pgp-keys"
        const val PGP_KEY_FILE_EXTENSION = ".asc"
    }
}
