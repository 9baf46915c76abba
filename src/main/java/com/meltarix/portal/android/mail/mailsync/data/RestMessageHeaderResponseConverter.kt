/*
 * Turns one server message header into local storage form. It produces either a Room MailEntity
 * for inserts or ContentValues keyed by column name for updates. Both paths load the header into a
 * fresh MessageDataExtractor and read addresses, dates, priority, PGP type and display-part flags
 * from it. Both fetch trusted-sender icons through the module adapter only when the message is
 * marked trusted. Flags such as read, answered and starred come directly from the response.
 */
package com.meltarix.portal.android.mail.mailsync.data

import android.content.ContentValues
import android.content.Context
import com.meltarix.portal.android.database.room.entities.MailEntity
import com.meltarix.portal.android.mail.mailsync.MailSyncModuleAdapter
import com.meltarix.portal.android.mail.mailsync.response.RestMessageHeaderResponse
import com.meltarix.portal.android.mail.types.MailSyncState
import com.meltarix.portal.model.Folder
import dagger.Lazy
import dagger.Reusable

/**
 * The adapter is wrapped in Lazy, so it is first resolved only when a trusted-sender message needs
 * icons.
 */
@Reusable
class RestMessageHeaderResponseConverter(private val moduleAdapter: Lazy<MailSyncModuleAdapter>) {

    /**
     * id defaults to null and is stored as 0; bodyDownloaded defaults to null and is stored as 5.
     * textBody, preview and bodyUri stay null unless passed.
     */
    fun convertToMailEntity(
        id: Long? = null,
        context: Context,
        message: RestMessageHeaderResponse,
        accountId: Long,
        accountUuid: String,
        folder: Folder.ImapFolder,
        isSynced: Boolean,
        isVisible: Boolean,
        previewDownloaded: Int,
        textBody: String? = null,
        preview: String? = null,
        bodyUri: String? = null,
        bodyDownloaded: Int? = null
    ): MailEntity {
        val messageDataExtractor =
            MessageDataExtractor(context)
        // setMessage must come before any extract call, since the extractor reads every field from
        // the message set here.
        messageDataExtractor.setMessage(message)
        val trustedLogoId = messageDataExtractor.extractTrustedLogoId()
        val trustedCheckId = messageDataExtractor.extractTrustedCheckId()
        // Icons are looked up only for trusted senders; otherwise, or when the adapter returns
        // null, both sealUri and trustedLogoUri stay null.
        val trustedMailIcons = if (message.isTrustedSender) {
            moduleAdapter.get().getTrustedMailIcons(accountUuid, message)
        } else {
            null
        }
        val sealUri = trustedMailIcons?.first
        val trustedLogoUri = trustedMailIcons?.second
        val sentDate = messageDataExtractor.extractSentDate()

        // Some fields are fixed for a freshly synced header: isHidden 0, isAd false, isDecrypted
        // false, and both mailing-list fields null.
        return MailEntity(
            id = id ?: 0,
            remoteMailUid = message.mailURI,
            folderId = folder.folderId,
            accountUid = accountUuid,
            accountId = accountId,
            subject = messageDataExtractor.extractSubject(),
            sender = messageDataExtractor.extractSender(),
            emailFrom = messageDataExtractor.extractFrom(),
            replyTo = messageDataExtractor.extractReplyTo(),
            emailTo = messageDataExtractor.extractTo(),
            cc = messageDataExtractor.extractCc(),
            bcc = messageDataExtractor.extractBcc(),
            entrySentDate = sentDate,
            internalDate = messageDataExtractor.extractInternalDate(),
            priority = messageDataExtractor.extractPriority(),
            dispositionNotificationExpected = messageDataExtractor.extractDispositionNotificationExpected(),
            textBody = textBody,
            bodyUri = bodyUri,
            preview = preview,
            hasAttachments = message.hasAttachments(),
            hasNonInlineAttachments = message.hasNonInlineAttachments(),
            unread = !message.isSeen,
            forwarded = message.isForwarded,
            answered = message.isReplied,
            starred = message.isFlagged,
            syncStatus = MailSyncState.SYNCED.ordinal,
            isSynced = isSynced,
            visible = isVisible,
            isHidden = 0,
            sealUri = sealUri,
            trustedLogoUri = trustedLogoUri,
            trustedLogoId = trustedLogoId,
            trustedCheckId = trustedCheckId,
            isTrusted = message.isTrustedSender,
            isAd = false,
            bodyDownloaded = bodyDownloaded ?: 5,
            previewDownloaded = previewDownloaded,
            mailBodyUri = message.mailBodyURI,
            pgpType = messageDataExtractor.extractPgpType(),
            isDecrypted = false,
            hasHtmlDisplayPart = messageDataExtractor.extractHasHtmlPart(),
            hasDisplayParts = messageDataExtractor.extractHasDisplayParts(),
            accountDataType = "email",
            psmIsOneClickUnsubscription = message.isOneClickNewsletterUnsubscription,
            psmSenderSubscriptionUri = message.newsletterUnsubscribeUri,
            psmMailingListUnsubscribeUri = null,
            psmMailingListId = null,
            isNew = message.attribute.new
        )
    }

    /**
     * This fills the same header columns as convertToMailEntity but takes no id, body text,
     * preview or body URI. bodyDownloaded is always 5, and isAd, isDecrypted and the mailing-list
     * fields are never written. A row updated with these values therefore keeps its stored values
     * for every column left out.
     */
    fun fillMailHeadersContentValues(
        context: Context,
        message: RestMessageHeaderResponse,
        accountId: Long,
        accountUuid: String,
        folder: Folder.ImapFolder,
        isSynced: Boolean,
        isVisible: Boolean,
        shouldResetHidden: Boolean,
        previewDownloaded: Int
    ): ContentValues {
        val messageDataExtractor =
            MessageDataExtractor(context)
        messageDataExtractor.setMessage(message)
        val trustedLogoId = messageDataExtractor.extractTrustedLogoId()
        val trustedCheckId = messageDataExtractor.extractTrustedCheckId()
        val trustedMailIcons = if (message.isTrustedSender) {
            moduleAdapter.get().getTrustedMailIcons(accountUuid, message)
        } else {
            null
        }
        val sealUri = trustedMailIcons?.first
        val trustedLogoUri = trustedMailIcons?.second
        val sentDate = messageDataExtractor.extractSentDate()

        return ContentValues().apply {
            put("remote_mail_uid", message.mailURI)
            put("folderId", folder.folderId)
            put("account_id", accountId)
            put("account_uid", accountUuid)
            put("subject", messageDataExtractor.extractSubject())
            put("priority", messageDataExtractor.extractPriority())
            put(
                "dispositionNotificationExpected",
                messageDataExtractor.extractDispositionNotificationExpected()
            )
            put("sender", messageDataExtractor.extractSender())
            put("email_from", messageDataExtractor.extractFrom())
            put("replyTo", messageDataExtractor.extractReplyTo())
            put("email_to", messageDataExtractor.extractTo())
            put("cc", messageDataExtractor.extractCc())
            put("bcc", messageDataExtractor.extractBcc())
            put("date", sentDate)
            put("internalDate", messageDataExtractor.extractInternalDate())
            put("hasAttachments", message.hasAttachments())
            put("hasNonInlineAttachments", message.hasNonInlineAttachments())
            // Inverted as in the entity path: isSeen true is written as isUnread false.
            put("isUnread", !message.isSeen)
            put("isForwarded", message.isForwarded)
            put("isAnswered", message.isReplied)
            put("isStarred", message.isFlagged)
            put("syncStatus", MailSyncState.SYNCED.ordinal)
            put(
                "isSynced",
                isSynced
            )
            put(
                "isVisible",
                isVisible
            )
            put("sealUri", sealUri)
            put("trustedLogo", trustedLogoUri)
            put("trustedLogoId", trustedLogoId)
            put("trustedCheckId", trustedCheckId)
            put("trusted", message.isTrustedSender)
            // Fixed at 5 here, unlike convertToMailEntity, where a caller can pass another value.
            put("bodyDownloaded", 5)
            // When shouldResetHidden is false the key is absent, so an update leaves the row's
            // current isHidden untouched instead of clearing it.
            if (shouldResetHidden) {
                put("isHidden", 0)
            }
            put("mailBodyURI", message.mailBodyURI)
            put("pgpType", messageDataExtractor.extractPgpType())
            put("hasHtmlDisplayPart", messageDataExtractor.extractHasHtmlPart())
            put("hasDisplayParts", messageDataExtractor.extractHasDisplayParts())
            put("newsletterUnsubscribeUri", message.newsletterUnsubscribeUri)
            put("isOneClickNewsletterUnsubscription", message.isOneClickNewsletterUnsubscription)
            put("preview_downloaded", previewDownloaded)
            // isNew is read from the message's attribute object, unlike the other flags, which
            // come straight from the response.
            put("isNew", message.attribute.new)
        }
    }
}
