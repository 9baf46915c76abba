/*
 * Drives ProcessHelper.isMailProcess by rewriting the process list that Robolectric's shadow
 * ActivityManager reports, with one entry under the test's own pid at a time. Only an entry named
 * exactly after the package counts as the mail process. A colon-suffixed sibling process and an
 * unrelated name do not.
 */
package com.meltarix.portal.helper

import android.app.ActivityManager
import android.content.Context

import com.meltarix.portal.injection.ComponentProvider

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProcessHelperTest {

    private val component = ComponentProvider.getApplicationComponent()
    private val context = component.applicationContext

    /**
     * Replaces the whole list rather than appending to it, so after each call exactly one process
     * carries this pid.
     */
    private fun runningAs(processName: String) {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(activityManager).setProcesses(
            listOf(ActivityManager.RunningAppProcessInfo(processName, android.os.Process.myPid(), null)),
        )
    }

    private fun isMailProcess() = ProcessHelper(context, component.crashManager).isMailProcess()

    @Test
    fun onlyTheAppsOwnProcessIsTheMailProcess() {
        runningAs(context.packageName)
        assertTrue(isMailProcess())

        runningAs(context.packageName + ":contactssync")
        assertFalse(isMailProcess())

        runningAs("nodots")
        assertFalse(isMailProcess())
    }
}
