package com.meltarix.portal.android.mail.types

/**
 * Sync status of a mail row; the mail table stores the ordinal.
 */
enum class MailSyncState {
    /**
     * Rows store the ordinal, so new constants must go after SYNCED.
     */
    SYNCED
}
