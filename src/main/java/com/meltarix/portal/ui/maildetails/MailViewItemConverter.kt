package com.meltarix.portal.ui.maildetails

import com.meltarix.portal.android.database.room.entities.InboxAdData
import com.meltarix.portal.database.orm.Mail
import com.meltarix.portal.model.Folder
import com.meltarix.portal.smartinbox.SmartHeaderTypeProvider
import com.meltarix.portal.ui.maildetails.viewitem.InboxAdViewItem
import com.meltarix.portal.ui.maildetails.viewitem.MailViewItem

/**
 * Makes the mail view's items from stored mails and inbox ads. Reads the database, so it must not
 * run on the main thread.
 */
class MailViewItemConverter(private val smartHeaderTypeProvider: SmartHeaderTypeProvider) {

    /** The mail as the mail view shows it; [folder] is the folder the mail was opened from. */
    @Suppress("UNUSED_PARAMETER")
    fun fromMailToMailViewItem(mail: Mail, folder: Folder?): MailViewItem =
        MailViewItem(
            mailId = mail.id,
            accountId = mail.accountId,
            mailUid = mail.uid,
            subject = mail.subject.orEmpty(),
            sender = mail.sender?.takeIf { it.isNotEmpty() } ?: mail.from.orEmpty(),
            from = mail.from.orEmpty(),
            to = mail.to.orEmpty(),
            cc = mail.cc.orEmpty(),
            date = mail.date,
            isStarred = mail.isStarred,
            isUnread = mail.isUnread,
            hasNonInlineAttachments = mail.hasNonInlineAttachments,
            isEncrypted = PgpBodyDelegate.isEncrypted(mail),
            isTrusted = mail.isTrusted == true,
            trustedLogoId = mail.trustedLogoId,
            trustedCheckId = mail.trustedCheckId,
            smartHeaderType = smartHeaderTypeProvider.byMail(mail)
        )

    /** The inbox ad stored for the ad mail. */
    fun fromMailToInboxAdViewItem(mail: Mail, inboxAdData: InboxAdData): InboxAdViewItem =
        InboxAdViewItem(
            mailId = mail.id,
            adUuid = inboxAdData.adUuid,
            senderName = inboxAdData.senderName,
            subject = inboxAdData.subject,
            promoText = inboxAdData.promoText,
            contentUrl = inboxAdData.contentUrl,
            optoutUrl = inboxAdData.optoutUrl,
            iconUrl = inboxAdData.iconUrl,
            avatarIconUri = inboxAdData.avatarIconUri,
            showLabel = inboxAdData.showLabel,
            showAdChoices = inboxAdData.showAdChoices
        )
}
