package com.meltarix.portal.commands.mail.rest

import com.meltarix.portal.android.lib.RequestException
import com.meltarix.portal.android.mail.mailsync.MailSyncModuleAdapter
import com.meltarix.portal.android.mail.mailsync.exception.QueueException
import com.meltarix.portal.database.repositories.MailRepository
import com.meltarix.portal.model.Folder
import dagger.Lazy

/**
 * Downloads the plain text bodies of a folder's newest mails that lack one, and stores each with
 * the preview the mail list shows.
 */
class TextBodyDownloader(
    private val mailRepository: MailRepository,
    private val mailSyncModuleAdapter: Lazy<MailSyncModuleAdapter>,
) {

    @Throws(QueueException::class)
    fun download(accountUuid: String, accountId: Long, folder: Folder) {
        // At most 25 mails per run limits the length of one sync; later runs pick up the rest.
        val mails = mailRepository.getMailsWithoutTextBody(folder, MAX_MAILS_PER_RUN)
        // Returns before the adapter is touched, so a folder with nothing to do makes no
        // connection.
        if (mails.isEmpty()) return
        val communicator = mailSyncModuleAdapter.get().getMailSyncServiceCommunicator(accountUuid)
        mails.forEach { mail ->
            val textBody = try {
                // A mail without a body URI is skipped and the loop goes on with the next one.
                communicator.downloadTextBody(mail.mailBodyUri ?: return@forEach)
            } catch (e: RequestException) {
                // The first failure ends the run; bodies already stored stay stored.
                throw QueueException("Text body of mail ${mail.id} could not be downloaded", e)
            }
            mailRepository.updateTextBody(mail.id, preview(textBody), textBody)
        }
    }

    companion object {
        private const val MAX_MAILS_PER_RUN = 25
        const val PREVIEW_LENGTH = 200

        /** The first characters of the text, with each run of white space made one space. */
        @JvmStatic
        fun preview(textBody: String): String =
            textBody.replace(WHITE_SPACE, " ").trim().take(PREVIEW_LENGTH)

        private val WHITE_SPACE = Regex("\\s+")
    }
}
