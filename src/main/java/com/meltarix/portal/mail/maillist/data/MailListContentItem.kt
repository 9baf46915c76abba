package com.meltarix.portal.mail.maillist.data

/**
 * One row of a mail list. [uuid] identifies the row for tracking (the mail's remote uid, the ad's
 * uuid); [mailType] is a MessageType text.
 */
open class MailListContentItem(
    val id: Long,
    val uuid: String,
    val accountId: Long,
    val folderId: Long,
    val mailType: String,
    val sender: String,
    val subject: String,
    val preview: String?,
    val date: Long,
    val isUnread: Boolean,
    val hasAttachments: Boolean,
    val isStarred: Boolean,
    val trustedLogoId: String? = null,
    val trustedCheckId: String? = null
)
