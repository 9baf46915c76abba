package com.meltarix.portal.tracking

import com.meltarix.portal.android.mail.tracking.TrackerSection

/**
 * The tracking events of the mail app.
 */
object MailTrackerSections {
    /**
     * Entries that share the first string form one group, like the mailview actions below.
     */
    @JvmField val SETTINGS = TrackerSection("settings", "open")

    @JvmField val MAILSYNC_FAILURE = TrackerSection("mailsync", "failure")
    @JvmField val MAILSYNC_INTERNAL_FAILURE = TrackerSection("mailsync", "internal_failure")
    @JvmField val MAILSYNC_LOAD_MORE_FAILURE = TrackerSection("mailsync", "load_more_failure")
    @JvmField val MAILSYNC_DOWNLOAD_MISSING_MAILS_FAILURE = TrackerSection("mailsync", "download_missing_mails_failure")

    @JvmField val MAILVIEW_CLICK_BODY_LINK = TrackerSection("mailview", "click_body_link")
    @JvmField val MAILVIEW_FAVORITE_ENABLE = TrackerSection("mailview", "favorite_enable")
    @JvmField val MAILVIEW_FAVORITE_DISABLE = TrackerSection("mailview", "favorite_disable")
    @JvmField val MAILVIEW_PRINT = TrackerSection("mailview", "print")
    @JvmField val MAILVIEW_DELETE = TrackerSection("mailview", "delete")
    @JvmField val MAILVIEW_MOVE = TrackerSection("mailview", "move")
    @JvmField val MAILVIEW_MARK_UNREAD = TrackerSection("mailview", "mark_unread")
    @JvmField val MAILVIEW_SPAM = TrackerSection("mailview", "spam")
    @JvmField val MAILVIEW_NO_SPAM = TrackerSection("mailview", "no_spam")
    @JvmField val MAILVIEW_UNSUBSCRIBE = TrackerSection("mailview", "unsubscribe")
    /**
     * The PGP and PGA entries are reported in the mailview group, despite their names.
     */
    @JvmField val PGP_MAIL_DECRYPTED = TrackerSection("mailview", "pgp_mail_decrypted")
    @JvmField val TRUSTED_MAILDETAIL = TrackerSection("mailview", "trusted_maildetail")
    @JvmField val PGA_MAILDETAIL = TrackerSection("mailview", "pga_maildetail")
    @JvmField val PGA_MAIL_LINK_CLICK = TrackerSection("mailview", "pga_mail_link_click")

    @JvmField val SMART_HEADER_CLICK = TrackerSection("smartinbox", "header_click")

    /**
     * SmartInboxHeaderFragment sends this with "foldertype=<type>&viewcount=<count>", once per
     * first creation of the header.
     */
    @JvmField val SMART_HEADER_VIEW = TrackerSection("smartinbox", "header_view")
    @JvmField val INBOX_AD_CLICK = TrackerSection("maillist", "inbox_ad_click")
    @JvmField val INBOX_AD_VIEW = TrackerSection("maillist", "inbox_ad_view")
    /**
     * Reported in the maillist group.
     */
    @JvmField val PGA_MAILLIST = TrackerSection("maillist", "pga_maillist")

    /**
     * Reported in the permission_playout group.
     */
    @JvmField val PPP_LAYER_CONTAINER_STATE = TrackerSection("permission_playout", "layer_container_state")
}
