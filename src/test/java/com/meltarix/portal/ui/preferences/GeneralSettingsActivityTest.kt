/*
 * Drives GeneralSettingsActivity under Robolectric against a StubServer, whose base URL is set in
 * setUp so that tracking events land in the server's accounts route. The tests check that the
 * app's shared objects are injected, the toolbar and fragment setup, finishing by up and by back,
 * a single fragment after recreation, and that flipping four switches changes what other parts of
 * the app read. Each test starts its own server, and tearDown closes it.
 */
package com.meltarix.portal.ui.preferences

import android.os.Looper
import android.view.WindowManager

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.preference.SwitchPreferenceCompat

import com.meltarix.portal.MailApplication
import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.network.ServerSettings
import com.meltarix.portal.stubs.StubServer

import de.web.mobile.android.mail.R

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GeneralSettingsActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer().start()
        // Must run before an activity is built so its tracking requests reach this server.
        ServerSettings.setBaseUrl(app, server.baseUrl)
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun opensInjectedWithToolbarAndFragmentAndTracksEachResume() {
        val controller = Robolectric.buildActivity(GeneralSettingsActivity::class.java).setup()
        val activity = controller.get()

        // assertSame: the activity holds the very instances of the application component.
        assertSame(ComponentProvider.getApplicationComponent().tracker, activity.tracker)
        assertSame(ComponentProvider.getApplicationComponent().featureManager, activity.featureManager)
        assertNotNull(activity.jobsModule)
        assertEquals(activity.title, activity.findViewById<Toolbar>(R.id.toolbar)!!.title)
        // The up arrow is on when the DISPLAY_HOME_AS_UP bit is set.
        assertTrue(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is GeneralSettingsFragment)

        // The resume inside setup sends one settings event; a pause and resume must send exactly
        // one more.
        waitForSettingsEvents(1)
        controller.pause().resume()
        waitForSettingsEvents(2)
    }

    @Test
    fun upAndBackFinish() {
        val up = Robolectric.buildActivity(GeneralSettingsActivity::class.java).setup().get()
        // Handling home must both consume the item and finish the activity.
        assertTrue(up.onOptionsItemSelected(RoboMenuItem(android.R.id.home)))
        assertTrue(up.isFinishing)

        val back = Robolectric.buildActivity(GeneralSettingsActivity::class.java).setup().get()
        assertFalse(back.isFinishing)
        back.onBackPressedDispatcher.onBackPressed()
        assertTrue(back.isFinishing)
    }

    @Test
    fun recreationKeepsOneSettingsFragment() {
        val controller = Robolectric.buildActivity(GeneralSettingsActivity::class.java).setup()
        controller.recreate()
        // Idling runs pending fragment transactions, so a fragment added again on recreation would
        // show up in the count.
        shadowOf(Looper.getMainLooper()).idle()

        val fragments = controller.get().supportFragmentManager.fragments.filterIsInstance<GeneralSettingsFragment>()
        assertEquals(1, fragments.size)
    }

    @Test
    fun changedSettingsAreWhatTheAppReads() {
        val activity = Robolectric.buildActivity(GeneralSettingsActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as GeneralSettingsFragment
        val component = ComponentProvider.getApplicationComponent()
        // All three start true, so each click below should turn them false.
        assertTrue(component.confirmDeletePreferences.showDeleteConfirmation)
        assertTrue(component.deleteDraftDialogPreferences.showDeleteDraftDialog)
        assertTrue(MailApplication.isScreenshotsEnabled())

        // One click toggles each switch once.
        for (key in listOf("confirm_mail_delete", "confirm_draft_delete", "screenshots_enabled", "feedback_settings")) {
            fragment.findPreference<SwitchPreferenceCompat>(key)!!.performClick()
        }

        assertFalse(component.confirmDeletePreferences.showDeleteConfirmation)
        assertFalse(component.deleteDraftDialogPreferences.showDeleteDraftDialog)
        assertFalse(MailApplication.isScreenshotsEnabled())
        // FeedbackBuilder reads this file and key for whether account details go with the feedback.
        assertFalse(app.getSharedPreferences("GeneralPreferencePreferences", 0).getBoolean("feedback_settings", true))
        // Screens opened once screenshots are not allowed keep their window out of screenshots.
        val secured = Robolectric.buildActivity(GeneralSettingsActivity::class.java).setup().get()
        // FLAG_SECURE must be set on the window of an activity opened after the change.
        assertTrue(secured.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }

    /**
     * Polls in 50 ms steps for up to 10 s until at least count settings events reach the server.
     * It then waits 200 ms and requires exactly count, so a late extra event fails too.
     */
    private fun waitForSettingsEvents(count: Int) {
        val end = System.currentTimeMillis() + 10_000
        // Only events whose category is "settings" count; other tracking is ignored.
        while (server.accounts.trackingEvents.count { it.optString("category") == "settings" } < count) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (System.currentTimeMillis() > end) throw AssertionError("settings events: ${server.accounts.trackingEvents}")
            Thread.sleep(20)
        }
        Thread.sleep(200)
        assertEquals(count, server.accounts.trackingEvents.count { it.optString("category") == "settings" })
    }
}
