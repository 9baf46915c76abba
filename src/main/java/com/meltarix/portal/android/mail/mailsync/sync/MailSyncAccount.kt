package com.meltarix.portal.android.mail.mailsync.sync

/**
 * The account a sync runs for: its uuid (server side) and its local id.
 */
data class MailSyncAccount(val accountUuid: String, val accountId: Long)
