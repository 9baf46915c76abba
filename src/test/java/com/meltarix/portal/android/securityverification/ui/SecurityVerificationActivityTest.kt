/*
 * Runs SecurityVerificationActivity end to end under Robolectric against a started StubServer.
 * Each test seeds an account and a confirmation process, launches the activity from its real
 * intent, and then reads and clicks the Compose UI through its semantics tree. The companion
 * helpers carry the UI work: waitFor pumps the main looper and lets background requests run until
 * a condition holds, nodes gathers merged semantics nodes from every Compose root in the view
 * tree, and texts and click search those nodes by their text. Assertions check the screen and also
 * what the stub server recorded: answers, new passwords and tracking events.
 */
package com.meltarix.portal.android.securityverification.ui

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull

import com.meltarix.portal.android.mail.account.data.AccountId
import com.meltarix.portal.android.securityverification.type.SecurityInitiatingSource
import com.meltarix.portal.android.securityverification.type.SecuritySubtype
import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.network.ServerSettings
import com.meltarix.portal.stubs.SecurityVerificationStubRoute.ConfirmationProcess
import com.meltarix.portal.stubs.StubServer
import com.meltarix.portal.ui.HostActivity

import de.web.mobile.android.mail.R

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SecurityVerificationActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    private lateinit var accountId: AccountId
    /**
     * Nullable because a test can fail before start assigns it. tearDown then skips the lifecycle
     * calls.
     */
    private var controller: ActivityController<SecurityVerificationActivity>? = null

    @Before
    fun setUp() {
        // The stub must be running and its base URL set before the account or the activity exists,
        // so every request the app makes reaches the stub.
        server = StubServer().start()
        ServerSettings.setBaseUrl(app, server.baseUrl)
        val preferences = ComponentProvider.getApplicationComponent().preferences
        val account = preferences.newAccount()
        account.email = EMAIL
        account.brand = 2
        account.save(preferences)
        accountId = account.toAccountId()
        // Seeds the process that start's default confirmationId points to. Its location and
        // browser texts are what the tests wait for on screen.
        server.securityVerification.processes[UUID] = ConfirmationProcess(EMAIL, 0L, "Hamburg", "Firefox on Linux")
    }

    @After
    fun tearDown() {
        // Takes the activity through pause, stop and destroy, so its lifecycle ends inside this
        // test.
        controller?.pause()?.stop()?.destroy()
        // Lets Compose's main-thread dispatcher run what it still has queued, so that no dispatch
        // stays scheduled into the next test's (reset) main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // Closed last, after the looper has drained, so that no queued work sends a request to a
        // closed server.
        server.close()
    }

    @Test
    fun showsAccountAndLoginThenConfirmsAndGoesToInbox() {
        val activity = start(SecuritySubtype.SUSPICIOUS_LOGIN, SecurityInitiatingSource.PROMPT)

        // Seeing the login details proves the metadata response has been rendered before the
        // account line is checked.
        waitFor(activity) { texts(activity).any { "Hamburg" in it && "Firefox on Linux" in it } }
        assertTrue(texts(activity).any { EMAIL in it && "Mail Service" in it })

        click(activity, string(R.string.confirm_login))
        waitFor(activity) { texts(activity).contains(string(R.string.title_confirmed)) }
        // The stub records the answer the app sent, so this checks the request and not only the
        // screen.
        assertEquals("CONFIRM", server.securityVerification.processes[UUID]!!.answer)

        click(activity, string(R.string.go_to_mailbox))
        // The mailbox button starts HostActivity and finishes this activity.
        assertEquals(HostActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aConfirmBeforeTheMetadataArrivesStaysConfirmed() {
        // With the metadata held back for 1 s, the confirm click lands before the metadata
        // response arrives.
        server.securityVerification.metadataDelayMillis = 1_000
        val activity = start(SecuritySubtype.SUSPICIOUS_LOGIN, SecurityInitiatingSource.PROMPT)

        click(activity, string(R.string.confirm_login))
        waitFor(activity) { texts(activity).contains(string(R.string.title_confirmed)) }
        // Sleeping past the 1 s delay lets the late metadata response arrive. waitFor with an
        // always-true condition then pumps the looper once to apply it, and the confirmed title
        // must still be shown.
        Thread.sleep(2_000)
        waitFor(activity) { true }

        assertTrue(texts(activity).contains(string(R.string.title_confirmed)))
    }

    @Test
    fun blocksChangesThePasswordOnTheServersPageAndGoesToInbox() {
        val activity = start(SecuritySubtype.SUSPICIOUS_LOGIN, SecurityInitiatingSource.PROMPT)
        waitFor(activity) { texts(activity).any { "Hamburg" in it } }

        click(activity, string(R.string.block_login))
        waitFor(activity) { texts(activity).contains(string(R.string.title_blocked)) }
        assertEquals("BLOCK", server.securityVerification.processes[UUID]!!.answer)

        click(activity, string(R.string.go_to_password_change))
        // The password change is shown in a WebView. It is not a Compose node, so it is found by
        // walking the view tree.
        waitFor(activity) { findWebView(activity.window.decorView) != null }
        val webView = findWebView(activity.window.decorView)!!
        val loaded = shadowOf(webView).lastLoadedUrl
        // The page URL carries the process id as its confirmation parameter.
        assertEquals(server.baseUrl + "password/change?confirmation=$UUID", loaded)
        val client = shadowOf(webView).webViewClient
        // An HTTP 500 for the main frame must switch the screen to the generic error message.
        client.onReceivedHttpError(webView, mainFrame(loaded), WebResourceResponse("text/html", "utf-8", 500, "Error", emptyMap(), null))
        waitFor(activity) { texts(activity).contains(string(R.string.security_notification_generic_error)) }

        // The web page's part, as a browser does it: load the form, send it, follow to where it points.
        val http = OkHttpClient.Builder().followRedirects(false).build()
        // A plain GET of the loaded URL returns a form with a password field.
        assertTrue("name=\"password\"" in http.newCall(Request.Builder().url(loaded).build()).execute().body!!.string())
        // Posting the form stores the new password on the stub. Redirects are not followed, so the
        // Location header can be handed to the WebView client the way a browser would navigate to
        // it.
        val sent = http.newCall(Request.Builder().url(loaded).post(FormBody.Builder().add("password", "n3w secret").build()).build()).execute()
        assertEquals("n3w secret", server.securityVerification.processes[UUID]!!.newPassword)
        // The redirect target, resolved against the request URL, must be intercepted by the client
        // (it returns true) and must lead to HostActivity.
        assertTrue(client.shouldOverrideUrlLoading(webView, mainFrame(sent.request.url.resolve(sent.header("Location")!!).toString())))
        assertEquals(HostActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    /**
     * Builds a main-frame GET request for url with no headers, no gesture and no redirect, the
     * shape the WebView client callbacks receive.
     */
    private fun mainFrame(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun unverifiedLoginFromPushAsksForTheObligationAndKeepsTheScreenOnBack() {
        // The server's open obligation of the account replaces the id the push notification gave.
        server.securityVerification.processes.clear()
        // The seeded "process-1" is gone, so "Lisbon" can appear only if the app used the process
        // stored under "current" and not the "outdated" id from the intent.
        server.securityVerification.processes["current"] = ConfirmationProcess(EMAIL, 0L, "Lisbon", "Safari on iPhone")
        val activity = start(SecuritySubtype.UNVERIFIED_LOGIN, SecurityInitiatingSource.PUSH_NOTIFICATION, confirmationId = "outdated")
        waitFor(activity) { texts(activity).any { "Lisbon" in it } }

        // For this subtype and source, back shows a snackbar message and leaves the activity
        // running.
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor(activity) { texts(activity).contains(string(R.string.snackbar_message_back_button_press)) }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun otherTypesFinishOnBack() {
        // This uses the same push source but the suspicious-login subtype, so back finishes the
        // activity immediately.
        val activity = start(SecuritySubtype.SUSPICIOUS_LOGIN, SecurityInitiatingSource.PUSH_NOTIFICATION)
        waitFor(activity) { texts(activity).any { "Hamburg" in it } }

        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun serverErrorShowsTheMessageAndIsTracked() {
        // The stub knows no process under this id, so the metadata request fails.
        val activity = start(SecuritySubtype.SUSPICIOUS_LOGIN, SecurityInitiatingSource.PROMPT, confirmationId = "unknown")

        waitFor(activity) { texts(activity).contains(string(R.string.security_verification_error_metadata)) }
        // The tracking event is sent in the background, so it is awaited as well. Its label joins
        // the error type with the subtype and the source.
        waitFor(activity) {
            server.accounts.trackingEvents.any {
                it.optString("action") == "error_general" &&
                    it.optString("label") == "errtype=metadata&type=suspicious_login&source=prompt"
            }
        }
    }

    /**
     * Builds the activity from the same intent the app uses and brings it to resumed with setup().
     * The controller is kept so tearDown can end the activity.
     */
    private fun start(subtype: SecuritySubtype, source: SecurityInitiatingSource, confirmationId: String = UUID): SecurityVerificationActivity {
        val intent = SecurityVerificationActivity.getIntent(app, accountId, confirmationId, subtype, source)
        return Robolectric.buildActivity(SecurityVerificationActivity::class.java, intent).also { controller = it }.setup().get()
    }

    private fun string(id: Int) = app.getString(id)

    companion object {
        const val EMAIL = "anna@example.org"
        const val UUID = "process-1"

        /** Lets the main looper and the background requests run until [condition] holds (at most 10 s). */
        fun waitFor(activity: Activity, condition: () -> Boolean) {
            // The 10 s deadline is checked only after a pass fails, so the condition is always
            // tried at least once.
            val end = System.currentTimeMillis() + 10_000
            while (true) {
                // As Compose's test rule does: background state writes are applied before the frame.
                Snapshot.sendApplyNotifications()
                // Runs main-looper tasks due within 50 ms of simulated time. The real sleep below
                // gives background threads time to finish their requests.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                if (condition()) return
                // The timeout message lists the current screen texts, to show what was there
                // instead.
                if (System.currentTimeMillis() > end) throw AssertionError("timed out; screen shows: ${texts(activity)}")
                Thread.sleep(20)
            }
        }

        // Walks the view tree from the decor view and collects every Compose root, then returns
        // all their semantics nodes with merging on. Because of the merging, a button's inner text
        // is found on the clickable node itself.
        fun nodes(activity: Activity): List<SemanticsNode> {
            val roots = mutableListOf<RootForTest>()
            fun collect(v: View) {
                if (v is RootForTest) roots.add(v)
                if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
            }
            collect(activity.window.decorView)
            return roots.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
        }

        // A node can carry several text entries. All of them are flattened into one list, and
        // nodes without text add nothing.
        fun texts(activity: Activity): List<String> =
            nodes(activity).flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

        fun click(activity: Activity, text: String) {
            // Picks the first node that both shows exactly this text and has a click action. With
            // merged nodes this is the button rather than its inner text.
            val node = nodes(activity).firstOrNull { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } &&
                    node.config.getOrNull(SemanticsActions.OnClick) != null
            }
            assertNotNull("no clickable \"$text\" in ${texts(activity)}", node)
            // Invokes the click action directly, then pumps the looper briefly so the state change
            // starts. Callers still use waitFor to see the result.
            node!!.config[SemanticsActions.OnClick].action!!.invoke()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }

        // Depth-first search that returns the first WebView found, or null if there is none.
        fun findWebView(v: View): WebView? {
            if (v is WebView) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) findWebView(v.getChildAt(i))?.let { return it }
            return null
        }
    }
}
