package com.meltarix.portal

import com.meltarix.portal.android.mail.login.weblogin.WebLoginMainActivity
import com.meltarix.portal.ui.HostActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app starts as the README's start command starts it: with no account, the launcher hands on to the login. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startWithoutAnAccountStartsTheLogin() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MailApplication)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // HostActivity gets the launch intent as the launcher would pass it. The test starts with
        // no account stored.
        val host = Robolectric.buildActivity(HostActivity::class.java, launch).setup().get()
        // Finishing at once means it handed on instead of showing its own screen.
        assertTrue(host.isFinishing)
        // nextStartedActivity is the first activity started after the ones already checked.
        assertEquals(WebLoginMainActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
    }
}
