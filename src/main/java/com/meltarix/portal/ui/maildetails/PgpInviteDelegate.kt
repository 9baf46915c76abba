package com.meltarix.portal.ui.maildetails

import android.content.Context
import android.net.Uri
import com.jakewharton.rxrelay2.PublishRelay
import com.meltarix.portal.database.repositories.AttachmentRepository
import com.meltarix.portal.ui.attachment.Attachment
import com.meltarix.portal.ui.attachment.AttachmentCommunicator
import com.meltarix.portal.ui.maildetails.viewitem.PublicKeyImportWidgetItem
import de.web.mobile.android.mail.R
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import timber.log.Timber

/**
 * The PGP key invite of one mail: a mail that carries public keys as attachments offers to import
 * them (the import widget, raised when the view starts listening). Accepting downloads the key
 * attachments and hands each downloaded one on through [publicKeyAttachmentDownloadProcessor].
 */
class PgpInviteDelegate(
    private val context: Context,
    private val mailId: Long,
    private val attachmentRepository: AttachmentRepository,
    private val attachmentCommunicator: AttachmentCommunicator
) {

    /**
     * Holds the running downloads, so clearDisposables can stop them all.
     */
    private val compositeDisposable = CompositeDisposable()
    private val messageRelay: PublishRelay<Int> = PublishRelay.create()
    private val publicKeyAttachmentRelay: PublishRelay<Attachment> = PublishRelay.create()

    /**
     * Cold and run on io for each subscriber. It completes empty when the mail carries no public
     * key attachment, and then no widget is shown.
     */
    val importWidgetItemProcessor: Observable<PublicKeyImportWidgetItem> =
        Maybe.fromCallable<PublicKeyImportWidgetItem> {
            publicKeyAttachments().takeIf { it.isNotEmpty() }
                ?.let { attachments -> PublicKeyImportWidgetItem(mailId, attachments.map { it.id }) }
        }
            .subscribeOn(Schedulers.io())
            .toObservable()

    val messageProcessor: Observable<Int> = messageRelay

    val publicKeyAttachmentDownloadProcessor: Observable<Attachment> = publicKeyAttachmentRelay

    /** Downloads every public key attachment of the mail. */
    fun acceptInvite() {
        Single.fromCallable { publicKeyAttachments() }
            .subscribeOn(Schedulers.io())
            .subscribe({ attachments ->
                if (attachments.isEmpty()) {
                    messageRelay.accept(R.string.pgp_public_key_not_found)
                }
                // False, so a key attachment already on disk is handed on without a new download.
                attachments.forEach { startAttachmentDownloadCommand(it, false) }
            }, { Timber.e(it) })
            .apply(compositeDisposable::add)
    }

    /**
     * Downloads [attachment] into the app's storage and hands it on with its file. An attachment
     * already downloaded is handed on as it is, unless [redownload] is set.
     */
    fun startAttachmentDownloadCommand(attachment: Attachment, redownload: Boolean) {
        Single.fromCallable {
            val existing = attachment.fileUri?.let { Uri.parse(it).path }?.let { File(it) }
            if (!redownload && existing != null && existing.isFile) {
                attachment
            } else {
                // A mail without an account uuid, or an attachment without a download URI, throws
                // here. The error handler then shows the failed message.
                val accountUuid = attachmentRepository.getAccountUuidOfMail(attachment.mailId)!!
                // For mail 12 and attachment 7, the target is files/attachments/12/7 in the app's
                // storage.
                val target = File(File(context.filesDir, "attachments/${attachment.mailId}"), "${attachment.id}")
                attachmentCommunicator.download(accountUuid, attachment.downloadUri!!, target)
                val fileUri = Uri.fromFile(target).toString()
                // Storing the file URI lets the next call find the file and skip the download.
                attachmentRepository.setAttachmentFileUri(attachment.id, fileUri)
                attachment.copy(fileUri = fileUri)
            }
        }
            .subscribeOn(Schedulers.io())
            .subscribe({ publicKeyAttachmentRelay.accept(it) }, { error ->
                Timber.e(error, "Public key attachment download failed")
                messageRelay.accept(R.string.pgp_public_key_download_failed)
            })
            .apply(compositeDisposable::add)
    }

    fun clearDisposables() {
        // Clear, not dispose, stops running work but lets later downloads still be added.
        compositeDisposable.clear()
    }

    /**
     * Inline attachments never count as keys, even with a key content type.
     */
    private fun publicKeyAttachments(): List<Attachment> =
        attachmentRepository.getAttachmentsBlocking(mailId)
            .filter { !it.isInline && attachmentRepository.isAttachmentPublicKeyFile(it.contentType, it.name) }
}
