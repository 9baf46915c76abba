package com.meltarix.portal.ui.maildetails

import android.content.Context
import android.net.Uri
import com.meltarix.portal.database.repositories.AttachmentRepository
import java.io.File
import java.io.IOException
import timber.log.Timber

/**
 * Points the inline resources of a downloaded HTML body ("cid:<content id>") at the downloaded
 * inline attachments, in a copy of the body ("inlined_body_<mail id>.html").
 */
class InlineResourceConverter(
    private val context: Context,
    private val attachmentRepository: AttachmentRepository
) {

    /** The URI of the converted copy, or null when nothing was converted. Blocking. */
    @Suppress("UNUSED_PARAMETER")
    fun convertInlineResources(accountId: Long, mailId: Long, bodyUri: Uri): Uri? {
        // A URI without a path returns null, the same result as nothing converted.
        val path = bodyUri.path ?: return null
        return try {
            var body = File(path).readText()
            var converted = false
            // Blocking read; only inline attachments with a content id and a downloaded file can
            // be referenced.
            attachmentRepository.getAttachmentsBlocking(mailId)
                .filter { it.isInline && !it.contentId.isNullOrEmpty() && it.fileUri != null }
                .forEach { attachment ->
                    val reference = "cid:" + attachment.contentId!!.trim('<', '>')
                    // Content ids may carry angle brackets, so "<a1>" is looked for as "cid:a1".
                    if (body.contains(reference)) {
                        // Every occurrence of the reference is replaced, not only the first.
                        body = body.replace(reference, attachment.fileUri!!)
                        converted = true
                    }
                }
            // Without any replacement no copy is written, and the caller keeps the original body.
            if (!converted) {
                null
            } else {
                // One copy per mail in the cache directory; converting the same mail again
                // overwrites it.
                val file = File(context.cacheDir, "inlined_body_$mailId.html")
                file.writeText(body)
                Uri.fromFile(file)
            }
        } catch (e: IOException) {
            // Only I/O errors end in null here; other exceptions reach the caller.
            Timber.e(e, "Inline resources of mail %s not converted", mailId)
            null
        }
    }
}
