package com.meltarix.portal.push

import android.content.Context

import com.meltarix.portal.util.TimeProvider

/**
 * Notes when each folder was last refreshed by a sync, so that a folder that push should keep
 * current but that is only refreshed by hand can be noticed.
 */
class PushProblemTracker(context: Context, private val timeProvider: TimeProvider) {

    private val store = context.getSharedPreferences("push_problems", Context.MODE_PRIVATE)

    /**
     * A later refresh overwrites the time; it is stored in milliseconds under the folder uid.
     */
    fun folderRefreshed(folderUid: String) {
        store.edit().putLong(folderUid, timeProvider.currentTimeMillis).apply()
    }
}
