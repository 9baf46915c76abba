package com.meltarix.portal.helper

import android.content.Context
import android.net.Uri
import com.meltarix.portal.android.lib.util.Optional
import com.meltarix.portal.database.repositories.AttachmentRepository
import com.meltarix.portal.ui.attachment.Attachment
import com.meltarix.portal.ui.attachment.AttachmentCommunicator
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * Downloads the inline attachments of a mail (the images its HTML body shows) that are not yet on
 * the device, and records where each one lies.
 */
class InlineAttachmentDownloader(
    private val context: Context,
    private val attachmentRepository: AttachmentRepository,
    private val attachmentCommunicator: AttachmentCommunicator
) {

    /**
     * Starts the downloads; [onDownloaded] gets each downloaded attachment, then [onComplete] or
     * [onError] is called, on the main thread.
     */
    fun downloadInlineAttachments(
        mailId: Long,
        onDownloaded: (Optional<Attachment>) -> Unit,
        onComplete: () -> Unit,
        onError: (Throwable) -> Unit
    ): Disposable =
        Observable.fromCallable { attachmentRepository.getAttachmentsBlocking(mailId) }
            .flatMapIterable { attachments -> attachments.filter { it.isInline && it.fileUri == null && it.downloadUri != null } }
            .map { attachment -> Optional.ofNullable(download(attachment)) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onDownloaded(it) }, { onError(it) }, { onComplete() })

    /**
     * Runs on the io scheduler. An exception here ends the stream through onError, and the
     * attachments after it are not downloaded. Returns null, passed on as an empty Optional, when
     * the mail has no account.
     */
    private fun download(attachment: Attachment): Attachment? {
        val accountUuid = attachmentRepository.getAccountUuidOfMail(attachment.mailId) ?: return null
        // One file per attachment, named mailId_id, e.g. 42_7, in the cache directory, where the
        // system may delete it.
        val target = File(File(context.cacheDir, INLINE_DIRECTORY), "${attachment.mailId}_${attachment.id}")
        // Never null here: the filter only lets through attachments that have a download uri.
        attachmentCommunicator.download(accountUuid, attachment.downloadUri!!, target)
        // Once set, the fileUri == null filter skips this attachment on later calls.
        attachmentRepository.setAttachmentFileUri(attachment.id, Uri.fromFile(target).toString())
        // Read back so the caller gets the row that includes the new file uri.
        return attachmentRepository.getAttachmentBlocking(attachment.id)
    }

    private companion object {
        const val INLINE_DIRECTORY = "inline_attachments"
    }
}
