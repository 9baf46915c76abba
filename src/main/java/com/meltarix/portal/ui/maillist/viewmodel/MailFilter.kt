package com.meltarix.portal.ui.maillist.viewmodel

/**
 * The filters of a mail list; a mail list with several filters shows the mails that pass all of
 * them. The names travel in intents and name what each keeps (unread, with attachments, starred).
 */
enum class MailFilter {
    /**
     * Renaming a constant breaks filters passed by name in intents.
     */
    UNREAD,
    ATTACHMENTS,
    STARRED
}
