/*
 * Checks that PrefsAppVersionHistoryFactory records app version codes in the app_versions shared
 * preferences as a comma-separated version_history string. On a first run with nothing stored, it
 * writes 0 followed by the current code. A repeated run appends nothing, and an over-long stored
 * list is cut to its most recent entries before the current code is added.
 */
package com.meltarix.portal.helper.versionhistory

import android.content.Context

import com.meltarix.portal.injection.ComponentProvider

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsAppVersionHistoryFactoryTest {

    private val context = ComponentProvider.getApplicationComponent().applicationContext
    private val store = context.getSharedPreferences("app_versions", Context.MODE_PRIVATE)

    // BuildConfig.VERSION_NAME is 7.47.1
    private val currentCode = 74701

    @Test
    fun firstRunStoresZeroAndTheCurrentVersionAndRepeatedRunsAddNothing() {
        val history = PrefsAppVersionHistoryFactory().appVersionHistoryInfo(context)

        assertEquals(listOf(0, currentCode), history.versionCodes())
        assertEquals("0,$currentCode", store.getString("version_history", null))
        // On the first run the stored 0 appears as an empty name. The second run's versionHistory
        // lists only the current version, although versionCodes still holds both codes.
        assertEquals(listOf("", "7.47.1"), history.versionHistory())

        val again = PrefsAppVersionHistoryFactory().appVersionHistoryInfo(context)
        assertEquals(listOf(0, currentCode), again.versionCodes())
        assertEquals(listOf("7.47.1"), again.versionHistory())
    }

    @Test
    fun historyIsTrimmedToTheLastTenVersions() {
        // Twelve codes, 1 to 12, are stored. Adding the current code and keeping ten drops 1, 2
        // and 3, which leaves 4..12 followed by 74701.
        store.edit().putString("version_history", (1..12).joinToString(",")).commit()

        val history = PrefsAppVersionHistoryFactory().appVersionHistoryInfo(context)

        assertEquals((4..12).toList() + currentCode, history.versionCodes())
        assertEquals(((4..12).toList() + currentCode).joinToString(","), store.getString("version_history", null))
    }
}
