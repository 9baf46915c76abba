package com.meltarix.portal.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.meltarix.portal.account.Account

import de.web.mobile.android.mail.R

/**
 * The parts every mail notification shares: its id per account, the channel, the icon, the colour
 * and the count.
 */
class BaseNotificationBuilder {

    /** One id per account and [id], so the same mail id in two accounts gives two notifications. */
    fun generateNotificationId(account: Account, id: Int): Int = 31 * account.uuid.hashCode() + id

    /**
     * @param count number of mails the notification stands for.
     * @param alert whether posting it may sound and vibrate.
     */
    fun buildBaseNotification(context: Context, account: Account, count: Int, alert: Boolean): NotificationCompat.Builder {
        // The channel must exist before posting, as from Android O a notification on a missing
        // channel is not shown.
        createNotificationChannels(context)
        // When alert is false, no sound or vibration is made, and an update of a posted
        // notification stays silent.
        return NotificationCompat.Builder(context, CHANNEL_NEW_MAIL)
            .setSmallIcon(R.drawable.ic_notification_mail)
            .setColor(ContextCompat.getColor(context, R.color.notification_accent))
            .setNumber(count)
            .setCategory(NotificationCompat.CATEGORY_EMAIL)
            .setSubText(account.loginName)
            .setOnlyAlertOnce(!alert)
            .setDefaults(if (alert) NotificationCompat.DEFAULT_ALL else 0)
    }

    companion object {
        const val CHANNEL_NEW_MAIL = "new_mail_channel"
        const val CHANNEL_MISC = "misc_channel"

        /** Creates the app's notification channels; creating an existing channel changes nothing. */
        @JvmStatic
        fun createNotificationChannels(context: Context) {
            // Notification channels exist only from Android O.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return
            }
            // Without the system service no channel is made.
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_NEW_MAIL,
                    context.getString(R.string.notification_channel_new_mail),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
            // Low importance posts without sound.
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_MISC,
                    context.getString(R.string.notification_channel_misc),
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }
    }
}
