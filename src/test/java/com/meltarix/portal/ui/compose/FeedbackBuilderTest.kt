package com.meltarix.portal.ui.compose

import android.content.Context

import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.network.ServerSettings
import com.meltarix.portal.stubs.StubServer

import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedbackBuilderTest {

    private val component = ComponentProvider.getApplicationComponent()
    private val context = component.applicationContext
    /**
     * A new server is started for each test instance and closed in tearDown.
     */
    private val server = StubServer().start()

    @After
    fun tearDown() {
        server.close()
    }

    @Test
    fun feedbackTextHoldsAccountDetailsOnlyWhenTheUserAllowsIt() {
        // The config update and the logins go to the stub server, so its URL is set first.
        ServerSettings.setBaseUrl(context, server.baseUrl)
        // The feature config must be on the server before updateConfig fetches it.
        server.accounts.featureConfig = """{"oneInbox": true}"""
        component.configUpdater.updateConfig()
        val preferences = component.preferences
        component.mailLoginAdapter.addAccount("user@example.org", "webde", "access", "refresh")
        component.mailLoginAdapter.addAccount("other@example.org", "gmx", "access", "refresh")
        // Only the first account gets One Inbox, track and trace and a test group, and the asserts
        // read its details.
        preferences.accounts.first().apply {
            isOneInboxActive = true
            isOneInboxChosen = true
            setIsTrackAndTraceActive(true)
            setTestgroups(setOf("group_b"))
            save(preferences)
        }

        val text = component.feedbackBuilder.getFeedbackText()

        assertTrue(text, text.contains("user@example.org {\nBrand: webde\n"))
        assertTrue(text, text.contains("other@example.org {\nBrand: gmx\n"))
        assertTrue(text, text.contains("Track and Trace: on\n"))
        assertFalse(text, text.contains("Newsletter:"))
        assertTrue(text, text.contains("group_b (true(ccs:true&pcs:true&usr:true))\n}"))
        assertTrue(text, text.contains("Paymail: false"))
        assertTrue(text, text.contains("IAP: false"))
        assertTrue(text, text.contains("Version History: [, 7.47.1]"))

        // With feedback_settings off, the accounts section and every address drop out, while
        // general lines such as Paymail stay.
        context.getSharedPreferences("GeneralPreferencePreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("feedback_settings", false).commit()
        val withoutDetails = component.feedbackBuilder.getFeedbackText()
        assertFalse(withoutDetails, withoutDetails.contains("-- Accounts --"))
        assertFalse(withoutDetails, withoutDetails.contains("user@example.org"))
        assertTrue(withoutDetails, withoutDetails.contains("Paymail: false"))
    }
}
