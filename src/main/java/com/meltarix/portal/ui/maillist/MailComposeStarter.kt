package com.meltarix.portal.ui.maillist

import android.content.Context
import android.content.Intent

import com.meltarix.portal.ui.HostActivity

/**
 * Builds the intents that start writing a mail.
 */
class MailComposeStarter {

    /**
     * Opens the app to answer the mail with [messageId].
     *
     * @param fromNotification whether the reply was started from a notification.
     */
    fun getReplyMessageIntent(context: Context, messageId: Long, fromNotification: Boolean): Intent =
        Intent(context, HostActivity::class.java)
            .setAction(ACTION_REPLY)
            .putExtra(EXTRA_MESSAGE_ID, messageId)
            .putExtra(EXTRA_FROM_NOTIFICATION, fromNotification)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * HostActivity tells a reply request apart by this action. The extras carry the mail and where
     * the reply started.
     */
    companion object {
        const val ACTION_REPLY = "com.meltarix.portal.action.REPLY"
        // These are plain string keys, so the side that reads them must use the same strings.
        const val EXTRA_MESSAGE_ID = "MailComposeStarter.MESSAGE_ID"
        const val EXTRA_FROM_NOTIFICATION = "MailComposeStarter.FROM_NOTIFICATION"
    }
}
