package com.meltarix.portal.notifications.message

import android.content.Context

import androidx.core.app.NotificationManagerCompat

import com.meltarix.portal.account.Account
import com.meltarix.portal.database.repositories.MailRepository
import com.meltarix.portal.notifications.BaseNotificationBuilder

/**
 * Decides which new-mail notifications an account gets after a sync: one new unread mail gets its
 * own notification, several also get a summary that lists them all. It remembers which mails were
 * already announced, so a sync that brings nothing new posts nothing.
 */
class MessageNotificationManager(
    private val context: Context,
    private val messageNotificationBuilder: MessageNotificationBuilder,
    private val baseNotificationBuilder: BaseNotificationBuilder,
    private val mailRepository: MailRepository
) {
    /**
     * Keyed by account uuid, with the announced mail ids comma-joined, e.g. "12,15".
     */
    private val notifiedMails = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** True when the account's new unread mails differ from those its notifications show. */
    fun isNotificationUpdateNecessary(account: Account): Boolean =
        newMailIds(account) != notifiedMailIds(account)

    fun showNotificationAboutNewMailsIfEnabled(account: Account) {
        val notificationManager = NotificationManagerCompat.from(context)
        if (!notificationManager.areNotificationsEnabled()) {
            return
        }
        val newMails = mailRepository.getNewMailsForNotification(account.id)
        val alreadyNotified = notifiedMailIds(account)

        // Mails that are no longer new and unread lose their notification.
        val newMailIds = newMails.map { it.id }.toSet()
        (alreadyNotified - newMailIds).forEach { id ->
            notificationManager.cancel(
                MessageNotificationBuilder.NOTIFICATION_TAG,
                baseNotificationBuilder.generateNotificationId(account, id.toInt())
            )
        }
        // The stored set is replaced rather than merged, so it always equals the mails that are
        // new at this sync.
        saveNotifiedMailIds(account, newMailIds)
        // Example: an account uuid hashing to 7 gives 31 * 7 - 1 = 216; Int arithmetic wraps on
        // overflow.
        val summaryId = baseNotificationBuilder.generateNotificationId(account, SUMMARY_NOTIFICATION_ID)
        // With zero or one new mail no summary remains; a lone mail keeps only its own
        // notification.
        if (newMails.size < 2) {
            notificationManager.cancel(MessageNotificationBuilder.NOTIFICATION_TAG, summaryId)
        }
        // Only mails not announced before get a notification, so a repeat sync does not alert
        // again for the same mail.
        newMails.filter { it.id !in alreadyNotified }.forEach { mail ->
            messageNotificationBuilder.generateBigTextNotification(account, null, mail)
        }
        // The summary is reposted on every call with two or more mails, carrying the current
        // count.
        if (newMails.size > 1) {
            val summary = messageNotificationBuilder.createInboxNotification(
                context,
                account,
                newMails,
                baseNotificationBuilder.buildBaseNotification(context, account, newMails.size, true)
            )
            notificationManager.notify(MessageNotificationBuilder.NOTIFICATION_TAG, summaryId, summary)
        }
    }

    private fun newMailIds(account: Account): Set<Long> =
        mailRepository.getNewMailsForNotification(account.id).map { it.id }.toSet()

    /**
     * Pieces that are not numbers are dropped; a saved empty set reads back as empty.
     */
    private fun notifiedMailIds(account: Account): Set<Long> =
        notifiedMails.getString(account.uuid, null)
            ?.split(',')
            ?.mapNotNull { it.toLongOrNull() }
            ?.toSet()
            ?: emptySet()

    private fun saveNotifiedMailIds(account: Account, ids: Set<Long>) {
        notifiedMails.edit().putString(account.uuid, ids.joinToString(",")).apply()
    }

    private companion object {
        const val PREFS_NAME = "message_notifications"

        /** Slot of the account's summary notification; mail ids are never negative. */
        const val SUMMARY_NOTIFICATION_ID = -1
    }
}
