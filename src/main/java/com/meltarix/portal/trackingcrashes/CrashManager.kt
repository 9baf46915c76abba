package com.meltarix.portal.trackingcrashes

import android.content.Context

import java.util.UUID

import timber.log.Timber

/**
 * Stand-in for the crash reporting service (not the real service): handled crashes are only
 * written to the log. The device identifier is a random id made once and kept on the device.
 */
class CrashManager(context: Context) {

    private val store = context.getSharedPreferences("crash_manager", Context.MODE_PRIVATE)

    /**
     * Only writes to the log; nothing leaves the device.
     */
    fun submitHandledCrash(throwable: Throwable, message: String?) {
        Timber.e(throwable, "Handled crash: %s", message)
    }

    /**
     * The first call makes the id and stores it; later calls return the stored one. If the app
     * data is cleared, a new id is made.
     */
    fun getDeviceIdentifier(): String =
        store.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { store.edit().putString(KEY_DEVICE_ID, it).apply() }

    private companion object {
        const val KEY_DEVICE_ID = "device_id"
    }
}
