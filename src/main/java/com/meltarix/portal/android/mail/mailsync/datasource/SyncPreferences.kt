package com.meltarix.portal.android.mail.mailsync.datasource

import android.content.Context

/**
 * Sync settings kept on the device: a debug override of the load-more page size and of the number
 * of mails kept synced per folder.
 */
class SyncPreferences(context: Context) {

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * The debug page size and sync point apply only while this is on. When unset, they default to
     * 10 and 500.
     */
    val isDebugOverrideEnabled: Boolean
        get() = preferences.getBoolean(KEY_DEBUG_OVERRIDE, false)

    val debugPageSize: Int
        get() = preferences.getInt(KEY_DEBUG_PAGE_SIZE, 10)

    val debugSyncPoint: Int
        get() = preferences.getInt(KEY_DEBUG_SYNC_POINT, 500)

    private companion object {
        const val PREFERENCES_NAME = "mail_sync"
        const val KEY_DEBUG_OVERRIDE = "debug_override"
        const val KEY_DEBUG_PAGE_SIZE = "debug_page_size"
        const val KEY_DEBUG_SYNC_POINT = "debug_sync_point"
    }
}
