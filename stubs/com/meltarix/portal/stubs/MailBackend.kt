package com.meltarix.portal.stubs

import org.json.JSONArray
import org.json.JSONObject

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The mail data of the stub server (a stand-in for the mail service, not the real one): each
 * account's mailbox with its folders, virtual (smart) folders and messages. Tests and routes read
 * and change it directly; every answer is computed from it, so a change shows in the next answer.
 *
 * URIs in answers are relative to a mail list (mailbox/<uuid>/folders/<uid>/mails), as the mail
 * service gives them: a message is "../../mail/<id>", its text body "../../mail/<id>/body", its
 * attachments "../../mail/<id>/attachments/<n>".
 */
class MailBackend {

    /** The mailboxes by account uuid; a mailbox is made on first use. */
    val mailboxes = ConcurrentHashMap<String, Mailbox>()

    fun mailbox(accountUuid: String): Mailbox = mailboxes.getOrPut(accountUuid) { Mailbox(accountUuid) }

    class Mailbox(val accountUuid: String) {
        val folders = CopyOnWriteArrayList<StubFolder>()

        /** The account's OpenPGP secret key ring (armoured, password protected), or null. */
        @Volatile
        var pgpSecretKeyRing: String? = null
        val virtualFolders = CopyOnWriteArrayList<StubVirtualFolder>()
        val messages = CopyOnWriteArrayList<StubMessage>()

        /** Special folders by name ("INBOX", "SENT", "SPAM", ...) with their folder uids. */
        val specialFolders: Map<String, String>
            get() = folders.filter { it.type != null }.associate { it.type!! to it.uid }

        fun folder(uid: String): StubFolder? = folders.firstOrNull { it.uid == uid }

        fun virtualFolder(uid: String): StubVirtualFolder? = virtualFolders.firstOrNull { it.uid == uid }

        fun message(id: String): StubMessage? = messages.firstOrNull { it.id == id }

        /** The folder's messages, newest first. */
        fun messagesInFolder(folderUid: String): List<StubMessage> =
            messages.filter { it.folderUid == folderUid }.sortedByDescending { it.internalDate }

        /** The virtual folder's messages (those naming it), newest first. */
        fun messagesInVirtualFolder(virtualFolderUid: String): List<StubMessage> =
            messages.filter { virtualFolderUid in it.virtualFolderUids }.sortedByDescending { it.internalDate }

        fun addFolder(uid: String, name: String = uid, type: String? = null): StubFolder =
            StubFolder(uid, name, type).also { folders.add(it) }

        fun addVirtualFolder(uid: String, name: String = uid, type: String = uid): StubVirtualFolder =
            StubVirtualFolder(uid, name, type).also { virtualFolders.add(it) }

        fun addMessage(message: StubMessage): StubMessage = message.also { messages.add(it) }

        fun deleteMessage(id: String): Boolean = messages.removeIf { it.id == id }
    }

    /** A real folder; [type] is its special folder name ("INBOX", "SENT", ...) or null. */
    class StubFolder(val uid: String, var name: String, var type: String?)

    /** A virtual (smart) folder; [type] is its smart folder type ("newsletter", "shopping", ...). */
    class StubVirtualFolder(val uid: String, var name: String, var type: String)

    class StubAttachment(
        var contentType: String,
        var filename: String,
        var size: Int,
        var inline: Boolean = false,
        var contentId: String? = null,
        var content: ByteArray = ByteArray(size),
    )

    /** One message with its headers, flags, bodies and attachments. */
    class StubMessage(
        val id: String,
        var folderUid: String,
        var internalDate: Long,
        var subject: String = "Subject $id",
        var from: String = "Sender <sender@example.com>",
        var to: List<String> = listOf("user@example.com"),
        var cc: List<String> = emptyList(),
        var replyTo: List<String> = emptyList(),
        var sentDate: Long = internalDate,
        var priority: Int = 3,
        var read: Boolean = false,
        var flagged: Boolean = false,
        var replied: Boolean = false,
        var forwarded: Boolean = false,
        var isNew: Boolean = true,
        var textBody: String = "Text of $id",
        var htmlBody: String? = null,
        val attachments: MutableList<StubAttachment> = CopyOnWriteArrayList(),
        val virtualFolderUids: MutableSet<String> = ConcurrentHashMap.newKeySet(),
        /** Trusted sender data: seal URIs and logo ids are made from [id] when set. */
        var trustedSender: Boolean = false,
        /** The "@SI-PROMOTION-DATA" property (a JSON array as text), or null. */
        var promotionData: String? = null,
        /** Mail view: whether the sender asks for a read receipt, and the answer given ("sent" / "denied"). */
        var dispositionNotificationExpected: Boolean = false,
        var dispositionNotificationAnswer: String? = null,
        /** Mail view: the newsletter's unsubscribe URI, whether it is one-click, and whether it was used. */
        var newsletterUnsubscribeUri: String? = null,
        var oneClickNewsletterUnsubscription: Boolean = false,
        var unsubscribed: Boolean = false,
        var spam: Boolean = false,
        /** "pgp/inline" or "pgp/mime" for an encrypted message, else null. */
        var pgpType: String? = null,
        /** The smart actions offered for the message: JSON objects with type, label and url. */
        val smartActions: MutableList<JSONObject> = CopyOnWriteArrayList(),
    ) {
        val uri: String get() = "../../mail/$id"

        /** The message header as the mail service lists it. */
        fun toJson(): JSONObject {
            val attribute = JSONObject()
                .put("read", read)
                .put("spam", spam)
                .put("replied", replied)
                .put("forwarded", forwarded)
                .put("flagged", flagged)
                .put("new", isNew)
                .put("hasHtmlDisplayPart", htmlBody != null)
                .put("hasDisplayParts", true)
                .put("folderIdentifier", folderUid)
                .put("internalDate", internalDate)
                .put("virtualFolderIdentifiers", JSONArray(virtualFolderUids.sorted()))
            promotionData?.let { attribute.put("properties", JSONObject().put("@SI-PROMOTION-DATA", it)) }
            pgpType?.let { attribute.put("pgpType", JSONObject().put("value", it)) }
            val json = JSONObject()
                .put("mailURI", uri)
                .put("mailBodyURI", "$uri/body")
                .put(
                    "mailHeader", JSONObject()
                        .put("subject", subject)
                        .put("date", sentDate)
                        .put("from", from)
                        .put("to", JSONArray(to))
                        .put("cc", JSONArray(cc))
                        .put("priority", priority)
                        // The mail service sends one reply-to address as a plain string.
                        .also { header -> replyTo.firstOrNull()?.let { header.put("replyTo", it) } }
                )
                .put("attribute", attribute)
            // The attachments object is always there, with an empty list for a mail without any.
            run {
                json.put("attachments", JSONObject().put("attachment", JSONArray(attachments.mapIndexed { index, attachment ->
                    JSONObject()
                        .put("contentType", attachment.contentType)
                        .put("filename", attachment.filename)
                        .put("attachmentURI", "$uri/attachments/$index")
                        .put("temporaryURIfactoryURI", "$uri/attachments/$index/temporaryuri")
                        .put("estimatedSize", attachment.size)
                        .put("inline", attachment.inline)
                        .put("contentId", attachment.contentId ?: JSONObject.NULL)
                })))
            }
            newsletterUnsubscribeUri?.let {
                attribute.put("newsletterUnsubscribeUri", it).put("isOneClickNewsletterUnsubscription", oneClickNewsletterUnsubscription)
            }
            if (dispositionNotificationExpected) {
                json.put("dispositionNotificationSubmissionUri", "$uri/dispositionnotification")
                    .put("denyDispositionNotificationSubmissionUri", "$uri/dispositionnotification")
            }
            if (trustedSender) {
                json.put(
                    "security", JSONObject()
                        .put("senderTrusted", true)
                        .put("trustedSenderOpenMailSealURI", "../../seal/$id/open")
                        .put("trustedSenderInboxMailSealURI", "../../seal/$id/inbox")
                        .put("checkId", "check-$id")
                        .put("logoId", "logo-$id")
                        .put("brandLogo", true)
                )
            }
            return json
        }
    }
}
