package com.meltarix.portal.android.securityverification.notification

import android.content.Context

import androidx.core.app.NotificationManagerCompat

import com.meltarix.portal.android.mail.account.data.AccountId
import com.meltarix.portal.android.securityverification.type.SecuritySubtype

/**
 * The security notifications of an account are posted with the subtype's tag and the account's
 * database id, so they can be removed once the user opened the verification screen.
 */
class SecurityNotificationManager(private val context: Context) {

    /**
     * Cancels only the notification with this exact tag and id. The same account's notification of
     * the other subtype stays.
     */
    fun cancelNotificationsForAccount(accountId: AccountId, securitySubtype: SecuritySubtype) {
        NotificationManagerCompat.from(context).cancel(notificationTag(securitySubtype), notificationId(accountId))
    }

    companion object {
        /**
         * For example "security_SUSPICIOUS_LOGIN"; posting must use the same tag, or cancel finds
         * nothing.
         */
        fun notificationTag(securitySubtype: SecuritySubtype): String = "security_" + securitySubtype.name

        /**
         * Long to Int keeps the low 32 bits, e.g. 4294967297 becomes 1.
         */
        fun notificationId(accountId: AccountId): Int = accountId.databaseId.toInt()
    }
}
