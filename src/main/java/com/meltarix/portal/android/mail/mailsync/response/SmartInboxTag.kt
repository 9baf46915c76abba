package com.meltarix.portal.android.mail.mailsync.response

/**
 * Tags the server puts on a mail's attributes to sort it into the smart inbox.
 */
enum class SmartInboxTag(val value: String) {
    /**
     * value is the tag as it appears in the server's attributes.
     */
    IMPORTANT("important"),
    SOCIAL_MEDIA("socialmedia"),
    DATING("dating"),
}
