package com.meltarix.portal.util

/**
 * Where a mail view was opened from; the value travels in intents as an int.
 */
enum class OpenedFrom(val value: Int) {
    /**
     * These ints travel in intents, so existing values must not change.
     */
    UNKNOWN(0),
    MAIL_LIST(1),
    NOTIFICATION(2),
    NEWSLETTER_WEBVIEW(3);

    companion object {
        /**
         * Values not in the table, such as 7, give UNKNOWN instead of throwing.
         */
        @JvmStatic
        fun fromValue(value: Int): OpenedFrom = entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
