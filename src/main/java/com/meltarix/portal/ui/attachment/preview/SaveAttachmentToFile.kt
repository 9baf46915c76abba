/*
 * Looks up a stored attachment and the account of its mail, downloads the attachment into a file
 * in the app's download directory, and reports the saved file as a single-value result.
 */
package com.meltarix.portal.ui.attachment.preview

import android.content.Context
import android.os.Environment
import com.meltarix.portal.account.Preferences
import com.meltarix.portal.database.repositories.AttachmentRepository
import com.meltarix.portal.ui.attachment.AttachmentCommunicator
import io.reactivex.Single
import java.io.File
import java.io.IOException

/**
 * Saves an attachment on the device: downloads it from the server into the app's download
 * location. Failures carry the underlying IOException as their cause.
 */
class SaveAttachmentToFile(
    private val context: Context,
    private val attachmentRepository: AttachmentRepository,
    private val preferences: Preferences,
    private val attachmentCommunicator: AttachmentCommunicator
) {

    /**
     * Nothing runs until subscription and no scheduler is set, so the blocking lookups and the
     * download run on the subscriber's thread; missing data ends in IllegalStateException.
     */
    fun getSaveAttachmentOnDeviceObservable(attachmentId: Long): Single<AttachmentStatusWrapper> =
        Single.fromCallable {
            val attachment = attachmentRepository.getAttachmentBlocking(attachmentId)
                ?: throw IllegalStateException("No attachment $attachmentId")
            val accountUuid = attachmentRepository.getAccountUuidOfMail(attachment.mailId)
                ?.takeIf { preferences.getAccount(it) != null }
                ?: throw IllegalStateException("No account for attachment $attachmentId")
            val downloadUri = attachment.downloadUri
                ?: throw IllegalStateException("Attachment $attachmentId has no download URI")
            // Only the last path segment of the name is kept, so "docs/q1.pdf" is saved as
            // "q1.pdf", and an empty name becomes "attachment".
            val target = File(downloadDirectory(), File(attachment.name.ifEmpty { "attachment" }).name)
            try {
                attachmentCommunicator.download(accountUuid, downloadUri, target)
            } catch (e: IOException) {
                // Removes the partly written file before the failure is passed on.
                target.delete()
                throw AttachmentSaveException(e)
            }
            AttachmentStatusWrapper(target, AttachmentSaveStatus.SUCCESS)
        }

    /**
     * Falls back to internal storage when external storage is unavailable and the call returns
     * null.
     */
    private fun downloadDirectory(): File =
        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(context.filesDir, "Download")

    class AttachmentSaveException(cause: IOException) : RuntimeException(cause)
}
