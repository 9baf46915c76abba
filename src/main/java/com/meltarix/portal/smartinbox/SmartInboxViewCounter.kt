package com.meltarix.portal.smartinbox

import android.content.Context

/**
 * Counts how often the smart inbox header of each folder type was shown, kept on the device.
 */
class SmartInboxViewCounter(context: Context) {

    private val prefs = context.getSharedPreferences("smart_inbox_view_counter", Context.MODE_PRIVATE)

    /** Counts one more view of the header of [folderType] and returns the new count. */
    fun countView(folderType: Int): Int {
        // The first view returns 1. Counts are kept per folder type under its number as a string.
        val count = getViewCount(folderType) + 1
        prefs.edit().putInt(folderType.toString(), count).apply()
        return count
    }

    fun getViewCount(folderType: Int): Int = prefs.getInt(folderType.toString(), 0)
}
