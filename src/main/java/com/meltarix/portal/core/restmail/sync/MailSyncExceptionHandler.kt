package com.meltarix.portal.core.restmail.sync

import android.database.sqlite.SQLiteFullException
import com.meltarix.portal.trackingcrashes.CrashManager
import timber.log.Timber

/**
 * Handles an unexpected exception of a folder sync. A full device (the database could not grow) is
 * the user's storage, not an error of the app, and is only logged; anything else is reported as a
 * handled crash.
 */
class MailSyncExceptionHandler(private val crashManager: CrashManager) {

    /**
     * Called with the exception that ended a folder sync. remoteQuery only names the sync in the
     * log or report.
     */
    fun handleDeviceFullException(accountUuid: String, exception: Exception, remoteQuery: String?) {
        if (isDeviceFull(exception)) {
            Timber.w(exception, "Device full while syncing %s of account %s", remoteQuery, accountUuid)
        } else {
            crashManager.submitHandledCrash(exception, "Mail sync of $remoteQuery failed")
        }
    }

    /**
     * Walks the whole cause chain, so a SQLiteFullException wrapped several times still counts as
     * a full device.
     */
    private fun isDeviceFull(exception: Throwable): Boolean =
        generateSequence(exception) { it.cause }.any { it is SQLiteFullException }
}
