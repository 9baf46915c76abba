package com.meltarix.portal.mail.maillist.data

/**
 * An inbox ad shown as a row of the inbox; [uuid] is the ad's uuid.
 */
class MailListInboxAdItem(
    uuid: String,
    accountId: Long,
    folderId: Long,
    mailType: String,
    sender: String,
    subject: String,
    preview: String?,
    date: Long,
    val contentUrl: String
) : MailListContentItem(
    id = -1L,
    uuid = uuid,
    accountId = accountId,
    folderId = folderId,
    mailType = mailType,
    sender = sender,
    subject = subject,
    preview = preview,
    date = date,
    isUnread = false,
    hasAttachments = false,
    isStarred = false
)
