/*
 * Checks what happens to a stored account when a PAC arrives through requestMobileContext: which
 * flags, pay and advertising statuses and test groups are written, and when a testgroup_changed
 * tracking event reaches the stub server. Each test stores an account, places a PAC for its uuid
 * on the stub server and requests the mobile context. It then reads the account back through a new
 * Preferences, so only persisted values count. OAuth accounts take the whole PAC, while accounts
 * without OAuth only get their pay and advertising status. A test group change is tracked with the
 * old label, but not on first login or when the group is unchanged.
 */
package com.meltarix.portal.network

import com.meltarix.portal.account.Account
import com.meltarix.portal.account.Preferences
import com.meltarix.portal.authentication.AuthenticationModule
import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.stubs.StubServerRule

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MobileContextListenerTest {

    private val component = ComponentProvider.getApplicationComponent()
    private val context = component.applicationContext
    @get:Rule
    val stubServer = StubServerRule()
    private val server get() = stubServer.server

    /**
     * setTestgroups always receives a one-element set, which holds null when no testgroup is
     * given. The free-mail case reads testgroupString back as null.
     */
    private fun storedAccount(oauth: Boolean, firstLogin: Boolean, testgroup: String? = null): Account {
        val preferences = component.preferences
        return preferences.newAccount().apply {
            email = "user@example.org"
            isUsingOAuth = oauth
            isFirstLogin = firstLogin
            setTestgroups(setOf(testgroup))
            save(preferences)
        }
    }

    /**
     * The PAC must be placed before the request so the server answers with it. Tests read the
     * account right after this call, while tracking events are polled for.
     */
    private fun receivePac(account: Account, pac: JSONObject) {
        server.accounts.pacs[account.uuid] = pac
        AuthenticationModule.networkCommunicatorProvider.requestMobileContext(account.toAccountId())
    }

    /** Reads the account back from the device store, as a new app start would. */
    private fun reread(account: Account) = Preferences(context).getAccount(account.uuid)!!

    /**
     * Polls the stub server every 50 ms until an event for this uuid appears or waitMillis has
     * passed. With 0, the do-while still checks once. An empty result after the wait is how the
     * tests show that nothing was tracked.
     */
    private fun trackedTestgroupChanges(uuid: String, waitMillis: Long): List<JSONObject> {
        val end = System.currentTimeMillis() + waitMillis
        var events: List<JSONObject>
        do {
            events = server.accounts.trackingEvents.filter {
                it.optString("action") == "testgroup_changed" && it.optString("accountUuid") == uuid
            }
            if (events.isNotEmpty()) break
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
        return events
    }

    @Test
    fun oauthPacUpdatesFlagsTestGroupsAndPayStatusAndTracksTheTestGroupChange() {
        server.accounts.featureConfig = """{"oneInbox": true, "oneInboxRampUp": true}"""
        // Loads the oneInbox and ramp-up features before the PAC arrives, so that the account can
        // come out with One Inbox active.
        component.configUpdater.updateConfig()
        val account = storedAccount(oauth = true, firstLogin = false, testgroup = "old_group")
        account.isOneInboxChosen = true

        receivePac(
            account,
            JSONObject()
                .put("showAdvertising", "FALSE")
                .put("payMail", true)
                .put("trackAndTraceV3IsActive", "true")
                .put("ordersIsActive", "TRUE")
                .put("newslettersIsActive", "no")
                .put("newsletterWebViewIsActive", "true")
                .put("newsletterWebViewUri", "newsletter/view")
                .put("socialMediaTestgroup", "social_b")
                .put("newsletterWebViewTestGroup", ""),
        )

        val stored = reread(account)
        // String values are parsed loosely. "TRUE" turns orders on, "no" leaves newsletters off,
        // and "FALSE" for showAdvertising together with payMail true gives advertising status 2
        // and pay status 1. The social media category stays off even though a social media test
        // group is set.
        assertEquals(2, stored.advertisementStatus)
        assertEquals(1, stored.payMailStatus)
        assertTrue(stored.isTrackAndTraceActive)
        assertTrue(stored.isOrdersCategoryActive)
        assertFalse(stored.isSmartInboxNewsletterActive)
        assertFalse(stored.isSocialMediaCategoryActive)
        assertTrue(stored.isOneInboxActive)
        assertTrue(stored.hasUsedOneInbox())
        assertTrue(stored.isNewsletterWebViewActive)
        assertEquals("newsletter/view", stored.newsletterWebViewUri)
        // The empty newsletter web view group leaves the social media group as the stored test
        // group string.
        assertEquals("social_b", stored.testgroupString)

        val tracked = trackedTestgroupChanges(account.uuid, 5000)
        // Exactly one event is tracked, labelled with the group the account had before.
        assertEquals(1, tracked.size)
        assertEquals("old_group", tracked[0].getString("label"))
    }

    @Test
    fun firstLoginIsNotTrackedAsATestGroupChangeAndUnchangedGroupsAreNotTracked() {
        val firstLogin = storedAccount(oauth = true, firstLogin = true)
        receivePac(firstLogin, JSONObject().put("socialMediaTestgroup", "social_a"))
        // Read from the live preferences: receiving the PAC clears the first-login flag.
        assertFalse(component.preferences.getAccount(firstLogin.uuid)!!.isFirstLogin)
        assertEquals("social_a", reread(firstLogin).testgroupString)

        val unchanged = storedAccount(oauth = true, firstLogin = false, testgroup = "social_a")
        receivePac(unchanged, JSONObject().put("socialMediaTestgroup", "social_a").put("newsletterWebViewTestGroup", ""))

        // The first-login account is polled for half a second. The unchanged account is checked
        // once, after that wait has already passed.
        assertTrue(trackedTestgroupChanges(firstLogin.uuid, 500).isEmpty())
        assertTrue(trackedTestgroupChanges(unchanged.uuid, 0).isEmpty())
    }

    @Test
    fun withoutOauthOnlyThePayStatusIsUpdatedAndAdvertisingFollowsPayMail() {
        val payMail = storedAccount(oauth = false, firstLogin = false, testgroup = "kept")
        receivePac(
            payMail,
            JSONObject().put("payMail", "true").put("showAdvertising", "true").put("trackAndTraceV3IsActive", "true")
                .put("socialMediaTestgroup", "new_group"),
        )
        val storedPayMail = reread(payMail)
        // Without OAuth, payMail given as the string "true" still counts. It gives advertising
        // status 2 although showAdvertising said true, and pay status 1.
        assertEquals(2, storedPayMail.advertisementStatus)
        assertEquals(1, storedPayMail.payMailStatus)
        // The track-and-trace flag and the test group are left untouched for this account.
        assertFalse(storedPayMail.isTrackAndTraceActive)
        assertEquals("kept", storedPayMail.testgroupString)

        val freeMail = storedAccount(oauth = false, firstLogin = false)
        receivePac(freeMail, JSONObject().put("payMail", false).put("showAdvertising", "false"))
        val storedFreeMail = reread(freeMail)
        // payMail false gives advertising status 1 and pay status 2. No test group was ever set,
        // so it reads back as null.
        assertEquals(1, storedFreeMail.advertisementStatus)
        assertEquals(2, storedFreeMail.payMailStatus)
        assertNull(storedFreeMail.testgroupString)
    }

    @Test
    fun oauthAdvertisingValueOtherThanTrueOrFalseIsUnknown() {
        val account = storedAccount(oauth = true, firstLogin = false)
        receivePac(account, JSONObject().put("showAdvertising", "maybe"))
        val stored = reread(account)
        // An unrecognized showAdvertising value stores 0. With no payMail key, the pay status is
        // 2.
        assertEquals(0, stored.advertisementStatus)
        assertEquals(2, stored.payMailStatus)
    }
}
