package com.meltarix.portal.service

import android.content.ContentValues
import com.meltarix.portal.android.mail.types.FolderTypes
import com.meltarix.portal.commands.mail.rest.MailActionRequests
import com.meltarix.portal.database.orm.Mail
import com.meltarix.portal.database.providers.clients.MailProviderClient
import com.meltarix.portal.database.repositories.FolderRepository
import com.meltarix.portal.database.repositories.MailRepository
import com.meltarix.portal.model.Folder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject
import timber.log.Timber

/**
 * Carries out the user's changes to mails: the database changes at once, and the matching command
 * is queued and sent to the mail server in order, one after the other:
 *
 * - POST <mail>/flags {"read": b} / {"flagged": b}
 * - POST <mail>/move {"folderIdentifier": uid}
 * - POST <mail>/spam {"spam": b}
 * - DELETE <mail>
 */
class PersistentCommandEnqueuer(
    private val mailProviderClient: MailProviderClient,
    private val mailRepository: MailRepository,
    private val folderRepository: FolderRepository,
    private val mailActionRequests: MailActionRequests,
    private val queue: ExecutorService = Executors.newSingleThreadExecutor()
) {

    /**
     * Command order per mail comes from the single-thread queue: commands reach the server in the
     * order they were enqueued.
     */
    fun toggleUnread(accountId: Long, mailId: Long, unread: Boolean) {
        val mail = getMail(accountId, mailId) ?: return
        // The database changes at once, before the server hears of it. A refused or failed command
        // is only logged, and the database change stays.
        mailProviderClient.updateMail(mailId, ContentValues().apply { put("is_unread", unread) })
        // The server flag is "read", so unread = true sends read = false.
        enqueue(mail, "POST", FLAGS_PATH, JSONObject().put("read", !unread))
    }

    fun toggleStar(accountId: Long, mailId: Long, starred: Boolean) {
        val mail = getMail(accountId, mailId) ?: return
        mailProviderClient.updateMail(mailId, ContentValues().apply { put("is_starred", starred) })
        enqueue(mail, "POST", FLAGS_PATH, JSONObject().put("flagged", starred))
    }

    fun moveMessages(mailIds: Set<Long>, targetFolderId: Long) {
        // The target is looked up once for all mails. If it is missing, no mail moves and nothing
        // is sent.
        val target = folderRepository.getMailFolder(Folder.ImapFolder(targetFolderId)) ?: run {
            Timber.w("Move target folder %s not found", targetFolderId)
            return
        }
        mailIds.forEach { mailId ->
            val mail = mailProviderClient.getMail(mailId) ?: return@forEach
            mailProviderClient.updateMail(mailId, ContentValues().apply { put("folder_id", target.id) })
            enqueue(mail, "POST", MOVE_PATH, JSONObject().put("folderIdentifier", target.uid))
        }
    }

    /** Marks the mail as spam (into the spam folder) or as no spam (back into the inbox). */
    fun setSpam(accountId: Long, mailId: Long, spam: Boolean) {
        val mail = getMail(accountId, mailId) ?: return
        val folderType = if (spam) FolderTypes.FOLDER_TYPE_SPAM else FolderTypes.FOLDER_TYPE_INBOX
        // Without a target folder the mail stays where it is locally, but the spam command is
        // still sent.
        folderRepository.getMailFolder(mail.accountId, folderType)?.let { target ->
            mailProviderClient.updateMail(mailId, ContentValues().apply { put("folder_id", target.id) })
        }
        enqueue(mail, "POST", SPAM_PATH, JSONObject().put("spam", spam))
    }

    fun deleteMessageById(accountId: Long, mailId: Long) {
        // The mail is read before deletion, so the queued command still has its uid and account
        // uid.
        val mail = getMail(accountId, mailId) ?: return
        mailRepository.deleteMails(listOf(mailId))
        // The empty path makes the request address the mail itself.
        enqueue(mail, "DELETE", "", null)
    }

    private fun getMail(accountId: Long, mailId: Long): Mail? =
        mailProviderClient.getMail(mailId).also {
            if (it == null) Timber.w("Mail %s of account %s not found", mailId, accountId)
        }

    private fun enqueue(mail: Mail, method: String, path: String, json: JSONObject?) {
        queue.execute {
            try {
                // Built on the queue thread; e.g. uid "42" with FLAGS_PATH gives the address for
                // "42/flags".
                val url = mailActionRequests.url(mail.accountUid, mail.uid + path)
                if (!mailActionRequests.send(method, url, json)) {
                    Timber.w("Server refused %s %s", method, url)
                }
            } catch (e: Exception) {
                Timber.e(e, "Command %s %s%s failed", method, mail.uid, path)
            }
        }
    }

    private companion object {
        const val FLAGS_PATH = "/flags"
        const val MOVE_PATH = "/move"
        const val SPAM_PATH = "/spam"
    }
}
