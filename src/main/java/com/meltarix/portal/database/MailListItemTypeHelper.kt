package com.meltarix.portal.database

import com.meltarix.portal.database.orm.Mail
import com.meltarix.portal.model.MessageType

/**
 * Tells mails and inbox ads apart by the mail's type.
 */
object MailListItemTypeHelper {

    /**
     * Every type outside this set counts as a mail, not as an inbox ad.
     */
    private val INBOX_AD_TYPES = setOf(MessageType.EMAIL_AD, MessageType.CHROMETAB, MessageType.EMAIL_NEWS, MessageType.LEADGEN)

    /**
     * The type is parsed from the mail's stored type string.
     */
    @JvmStatic
    fun isInboxAd(mail: Mail): Boolean = MessageType.fromString(mail.mailType) in INBOX_AD_TYPES
}
