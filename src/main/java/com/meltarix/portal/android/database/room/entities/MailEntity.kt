/*
 * Defines the mail table that MailDao and RoomMailProvider read and write. A row holds the ids
 * linking a mail to its folder and account, headers, two dates, flags, body and preview download
 * state, and trust and newsletter data. RoomMailProvider only turns camelCase keys into
 * snake_case. Provider callers must therefore match the column names, not these property names:
 * unread becomes unread, not is_unread, and entrySentDate is written as date.
 */
package com.meltarix.portal.android.database.room.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One row of the mail table. Built by position (Generator) and by name
 * (RestMessageHeaderResponseConverter); the order of the parameters is the column order.
 */
@Entity(
    tableName = "mail",
    indices = [Index("folder_id"), Index("account_uid", "remote_mail_uid")]
)
/**
 * Every property is var, so a row can be changed in place before it is written back. defaultValue
 * only fills a column when an insert leaves it out, as a raw insert through RoomMailProvider may;
 * Room's own inserts write every property. Positional callers may stop before the last four
 * parameters, which have Kotlin defaults. date is what the mail list sorts by, while internal_date
 * orders sync and preview queries. is_hidden is an Int: getVisibleMailsForFolders treats 0 as
 * visible, and getSyncPointDateMillis filters it against a set.
 */
data class MailEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") var id: Long,
    @ColumnInfo(name = "remote_mail_uid") var remoteMailUid: String,
    @ColumnInfo(name = "folder_id") var folderId: Long,
    @ColumnInfo(name = "account_uid") var accountUid: String,
    @ColumnInfo(name = "account_id") var accountId: Long,
    @ColumnInfo(name = "subject") var subject: String?,
    @ColumnInfo(name = "sender") var sender: String?,
    @ColumnInfo(name = "email_from") var emailFrom: String?,
    @ColumnInfo(name = "reply_to") var replyTo: String?,
    @ColumnInfo(name = "email_to") var emailTo: String?,
    @ColumnInfo(name = "cc") var cc: String?,
    @ColumnInfo(name = "bcc") var bcc: String?,
    @ColumnInfo(name = "date") var entrySentDate: Long,
    @ColumnInfo(name = "internal_date") var internalDate: Long,
    @ColumnInfo(name = "priority", defaultValue = "3") var priority: Int,
    @ColumnInfo(name = "disposition_notification_expected", defaultValue = "0") var dispositionNotificationExpected: Boolean,
    @ColumnInfo(name = "body_uri") var bodyUri: String?,
    @ColumnInfo(name = "preview") var preview: String?,
    @ColumnInfo(name = "text_body") var textBody: String?,
    @ColumnInfo(name = "has_attachments", defaultValue = "0") var hasAttachments: Boolean,
    @ColumnInfo(name = "has_non_inline_attachments", defaultValue = "0") var hasNonInlineAttachments: Boolean,
    @ColumnInfo(name = "is_unread", defaultValue = "0") var unread: Boolean,
    @ColumnInfo(name = "is_forwarded", defaultValue = "0") var forwarded: Boolean,
    @ColumnInfo(name = "is_answered", defaultValue = "0") var answered: Boolean,
    @ColumnInfo(name = "is_starred", defaultValue = "0") var starred: Boolean,
    @ColumnInfo(name = "sync_status", defaultValue = "0") var syncStatus: Int,
    @ColumnInfo(name = "is_synced", defaultValue = "0") var isSynced: Boolean,
    @ColumnInfo(name = "is_visible", defaultValue = "1") var visible: Boolean,
    @ColumnInfo(name = "is_hidden", defaultValue = "0") var isHidden: Int,
    @ColumnInfo(name = "seal_uri") var sealUri: String?,
    @ColumnInfo(name = "trusted_logo") var trustedLogoUri: String?,
    @ColumnInfo(name = "trusted", defaultValue = "0") var isTrusted: Boolean,
    @ColumnInfo(name = "trusted_logo_id") var trustedLogoId: String?,
    @ColumnInfo(name = "trusted_check_id") var trustedCheckId: String?,
    @ColumnInfo(name = "is_ad", defaultValue = "0") var isAd: Boolean,
    @ColumnInfo(name = "body_downloaded", defaultValue = "5") var bodyDownloaded: Int,
    @ColumnInfo(name = "preview_downloaded", defaultValue = "0") var previewDownloaded: Int,
    @ColumnInfo(name = "mail_body_uri") var mailBodyUri: String?,
    @ColumnInfo(name = "pgp_type") var pgpType: String?,
    @ColumnInfo(name = "is_decrypted", defaultValue = "0") var isDecrypted: Boolean,
    @ColumnInfo(name = "has_html_display_part", defaultValue = "0") var hasHtmlDisplayPart: Boolean,
    @ColumnInfo(name = "has_display_parts", defaultValue = "0") var hasDisplayParts: Boolean,
    @ColumnInfo(name = "account_data_type", defaultValue = "email") var accountDataType: String,
    @ColumnInfo(name = "is_one_click_newsletter_unsubscription", defaultValue = "0") var psmIsOneClickUnsubscription: Boolean,
    @ColumnInfo(name = "newsletter_unsubscribe_uri") var psmSenderSubscriptionUri: String?,
    @ColumnInfo(name = "mailing_list_unsubscribe_uri") var psmMailingListUnsubscribeUri: String? = null,
    @ColumnInfo(name = "mailing_list_id") var psmMailingListId: String? = null,
    @ColumnInfo(name = "is_new", defaultValue = "0") var isNew: Boolean = false,
    @ColumnInfo(name = "show_pictures", defaultValue = "0") var showPictures: Boolean = false
)
