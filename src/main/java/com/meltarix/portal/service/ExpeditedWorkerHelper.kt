/*
 * Builds a low-priority, ongoing notification on the misc channel, titled by the caller, with a
 * sync small icon and the launcher image as large icon. The companion holds a fixed negative ID to
 * use with it.
 */
package com.meltarix.portal.service

import android.app.Notification
import android.content.Context
import android.graphics.BitmapFactory

import androidx.core.app.NotificationCompat

import com.meltarix.portal.notifications.BaseNotificationBuilder

import de.web.mobile.android.mail.R

class ExpeditedWorkerHelper(val context: Context) {
    /**
     * setOngoing(true) together with setAutoCancel(false) keeps the notification from being swiped
     * or tapped away, and setLocalOnly(true) keeps it off bridged devices.
     */
    fun getExpeditedWorkerNotification(notificationTitle: String): Notification {
        return NotificationCompat.Builder(
            context,
            BaseNotificationBuilder.CHANNEL_MISC
        )
            .setContentTitle(notificationTitle)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
            .setSmallIcon(com.meltarix.portal.mail.R.drawable.ic_sync_on)
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    context.resources,
                    de.web.mobile.android.mail.R.mipmap.ic_launcher
                )
            )
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setAutoCancel(false)
            .setLocalOnly(true)
            .build()
    }

    companion object {
        const val EXPEDITED_WORKER_NOTIFICATION_ID = -1235
    }
}
