package com.meltarix.portal.mail.maillist.data

/**
 * An inbox ad shown as a row of the inbox; [uuid] is the ad's uuid, [id] the ad's mail row (or -1).
 */
class MailListInboxAdItem(
    id: Long,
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
    id = id,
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
