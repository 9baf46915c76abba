/*
 * Runs WebLoginMainActivity under Robolectric against the server of StubServerRule and checks its
 * start-up behaviour. The intro animation shows only on a first run without accounts, and accounts
 * whose login never finished are removed. The feature config is downloaded, and a forced update
 * shows a dialog on resume. Reach tracking events are sent per started visit while no account
 * exists. waitFor pumps the main looper until a condition holds or five seconds pass.
 */
package com.meltarix.portal.android.mail.login.weblogin

import android.app.AlertDialog
import android.os.Looper

import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.stubs.StubServerRule

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * LoginActivityViewModel's rules as WebLoginMainActivity runs them.
 */
@RunWith(RobolectricTestRunner::class)
class WebLoginMainActivityTest {

    private val component = ComponentProvider.getApplicationComponent()
    @get:Rule
    val stubServer = StubServerRule()
    private val server get() = stubServer.server

    /**
     * Returns without failing on timeout. The final idle runs whatever the last background step
     * posted, so the assertion after it sees the settled state.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun introShowsOnlyOnFirstRunWithoutAccountsAndLeftoverAccountsAreRemoved() {
        val first = Robolectric.buildActivity(WebLoginMainActivity::class.java).setup().get()
        assertTrue(first.introAnimationStarted)
        // The first run records the intro as shown, which is why the second activity starts
        // without it.
        assertTrue(component.loginModulePreferences.introAnimationShown)
        assertEquals(server.baseUrl + "signin/", shadowOf(first.webView).lastLoadedUrl)

        val second = Robolectric.buildActivity(WebLoginMainActivity::class.java).setup().get()
        assertFalse(second.introAnimationStarted)

        // a first run with an account (one whose login never finished) shows no intro, and the
        // account is cleaned up
        component.loginModulePreferences.introAnimationShown = false
        // The flag is reset so that only the account can keep the intro off. newAccount plus save
        // creates an account without a finished login, unlike mailLoginAdapter.addAccount in the
        // last test.
        val leftover = component.preferences.newAccount().apply { email = "left@example.org" }
        leftover.save(component.preferences)
        val third = Robolectric.buildActivity(WebLoginMainActivity::class.java).setup().get()
        assertFalse(third.introAnimationStarted)
        assertTrue(component.preferences.accounts.isEmpty())
    }

    @Test
    fun configIsDownloadedAndForceUpdateIsShown() {
        server.accounts.featureConfig = """{"forceAppUpdate": true}"""
        val controller = Robolectric.buildActivity(WebLoginMainActivity::class.java).setup()

        // The config arrives asynchronously, so the feature flag is polled before the dialog is
        // checked.
        waitFor { component.featureManager.features.forceAppUpdate }
        assertTrue(component.featureManager.features.forceAppUpdate)
        // The dialog is expected after a pause and resume that follow the config's arrival.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
    }

    @Test
    fun noForceUpdateDialogWhenTheConfigDoesNotAskForIt() {
        server.accounts.featureConfig = """{"forceAppUpdate": false, "oneInbox": true}"""
        val controller = Robolectric.buildActivity(WebLoginMainActivity::class.java).setup()
        waitFor { component.featureManager.features.oneInbox }
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        // Waiting for oneInbox makes sure this config was applied before checking that no dialog
        // appeared.
        assertNull(ShadowAlertDialog.getLatestDialog())
    }

    @Test
    fun reachTrackingStartsAndStopsWithTheActivity() {
        val controller = Robolectric.buildActivity(WebLoginMainActivity::class.java).setup()
        waitFor { server.accounts.reachEvents.size == 1 }
        assertEquals(1, server.accounts.reachEvents.size)

        // stopped, so the next start counts as a new visit
        controller.pause().stop()
        controller.start().resume()
        waitFor { server.accounts.reachEvents.size == 2 }
        assertEquals(2, server.accounts.reachEvents.size)
    }

    @Test
    fun noReachTrackingOnceTheAppHasAnAccount() {
        component.mailLoginAdapter.addAccount("anna@example.org", "webde", "access", "refresh")
        Robolectric.buildActivity(WebLoginMainActivity::class.java).setup()
        // There is no event to wait for, so a fixed sleep and an idle give any tracking call the
        // chance to run before checking there was none.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(server.accounts.reachEvents.isEmpty())
        // an account with a finished login is not cleaned up
        assertEquals(listOf("anna@example.org"), component.preferences.accounts.map { it.email })
    }
}
