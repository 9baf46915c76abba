package com.meltarix.portal.notifications.launcher

import android.content.Context

import androidx.core.app.NotificationManagerCompat

/**
 * The unread mark on the launcher icon. Launchers draw it from the app's posted notifications, so
 * clearing the notifications clears the mark.
 */
class LauncherBadge(private val context: Context) {
    fun clear() {
        // Cancels every notification the app has posted, in all accounts, not only mail ones.
        NotificationManagerCompat.from(context).cancelAll()
    }
}
