package com.meltarix.portal.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationManagerCompat

import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.notifications.message.MessageNotificationBuilder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Runs the delete and mark-read actions of a new-mail notification: the mail changes through the
 * same commands as in the mail view (in the database and on the server), then the notification is
 * removed.
 */
class MessageNotificationIntentHandlingService : Service() {

    /**
     * SupervisorJob keeps one failing intent from cancelling the others still running.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A restart can deliver a null intent; there is nothing to do, so the service stops at
        // once.
        if (intent == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        scope.launch {
            try {
                handleIntent(intent)
            } finally {
                // Stops for this start only; a later start keeps the service alive until its own
                // work ends.
                stopSelf(startId)
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancels any handling still running when the system destroys the service.
        scope.cancel()
        super.onDestroy()
    }

    private fun handleIntent(intent: Intent) {
        val component = ComponentProvider.getApplicationComponent()
        // A missing extra reads as -1, which the check below treats as unknown.
        val messageId = intent.getLongExtra(EXTRA_MESSAGE_ID, -1L)
        val requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, 0)
        val account = component.preferences.getAccount(intent.getStringExtra(EXTRA_ACCOUNT_UID))
        if (account == null || messageId < 0) {
            Timber.w("Notification action for an unknown account or mail")
        } else {
            val enqueuer = component.persistentCommandEnqueuer
            // Other actions change no mail; the notification is still removed below.
            when (intent.action) {
                getPendingIntentActionMailDelete(this) -> enqueuer.deleteMessageById(account.id, messageId)
                getPendingIntentActionMarkMailRead(this) -> enqueuer.toggleUnread(account.id, messageId, false)
            }
        }
        // Runs in every case, so the notification goes away even for an unknown account or mail.
        // Its id is the one passed as request code, under the message notification tag.
        NotificationManagerCompat.from(this).cancel(MessageNotificationBuilder.NOTIFICATION_TAG, requestCode)
    }

    companion object {
        const val EXTRA_MESSAGE_ID = "PENDING_INTENT_EXTRA_MESSAGE_ID"
        const val EXTRA_ACCOUNT_UID = "PENDING_INTENT_EXTRA_ACCOUNT_UID"
        const val EXTRA_REQUEST_CODE = "PENDING_INTENT_REQUEST_CODE"

        @JvmStatic
        fun getPendingIntentActionMailDelete(context: Context): String = context.packageName + ".notification.DELETE_MAIL"

        @JvmStatic
        fun getPendingIntentActionMarkMailRead(context: Context): String = context.packageName + ".notification.MARK_MAIL_READ"

        @JvmStatic
        fun getPendingIntentActionOpenMailList(context: Context): String = context.packageName + ".notification.OPEN_MAIL_LIST"
    }
}
