/*
 * Sends openBrandSignIn messages into the ChimeraJsInterface that WebLoginMainActivity registers
 * on its WebView, and reads the answer the activity evaluates back into the page. A known brand
 * with an email not yet added must resolve and start CodeGrantActivity with email and brand
 * extras. An already added account, an unknown brand or a missing email must each be rejected with
 * its reason, start nothing, and be logged through Timber as a handled crash. A Timber tree
 * planted per test collects those reports.
 */
package com.meltarix.portal.android.mail.login.weblogin.chimera

import android.os.Looper

import com.meltarix.portal.android.mail.login.authcodegrant.CodeGrantActivity
import com.meltarix.portal.android.mail.login.weblogin.WebLoginMainActivity
import com.meltarix.portal.chimera.ChimeraJsInterface
import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.network.ServerSettings
import com.meltarix.portal.stubs.StubServer

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import timber.log.Timber

/**
 * The login page's openBrandSignIn calls, sent through the JS interface that WebLoginMainActivity
 * gives its WebView, and the answers posted back to the page.
 */
@RunWith(RobolectricTestRunner::class)
class BrandDetectionTest {

    private val component = ComponentProvider.getApplicationComponent()
    /**
     * Started per test instance and closed in tearDown. setUp points ServerSettings at it before
     * the activity is built.
     */
    private val server = StubServer().start()
    /**
     * Each entry pairs the logged message with its throwable, kept only for messages starting with
     * "Handled crash".
     */
    private val reported = mutableListOf<Pair<String?, Throwable?>>()
    private val tree = object : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            if (message.startsWith("Handled crash")) reported += message to t
        }
    }
    private lateinit var activity: WebLoginMainActivity
    private lateinit var jsInterface: ChimeraJsInterface

    @Before
    fun setUp() {
        ServerSettings.setBaseUrl(component.applicationContext, server.baseUrl)
        // The tree is planted before the activity is built, so reports during start-up are caught
        // too. It is uprooted in tearDown so it does not collect in later tests.
        Timber.plant(tree)
        activity = Robolectric.buildActivity(WebLoginMainActivity::class.java).setup().get()
        jsInterface = shadowOf(activity.webView).getJavascriptInterface(ChimeraJsInterface.JS_INTERFACE_NAME) as ChimeraJsInterface
    }

    @After
    fun tearDown() {
        Timber.uproot(tree)
        server.close()
    }

    /** Calls the interface as the page does and returns the message posted back to the page. */
    private fun openBrandSignIn(id: String, parameters: JSONObject): JSONObject {
        // The message carries id, interface name, version, method and parameters, and the answer
        // echoes the id back.
        jsInterface.postMessage(
            JSONObject()
                .put("id", id)
                .put("interface", "WebSignIn")
                .put("version", "1.0.0")
                .put("method", "openBrandSignIn")
                .put("parameters", parameters)
                .toString()
        )
        // The answer is evaluated on the main looper, so the looper is idled before
        // lastEvaluatedJavascript is read.
        shadowOf(Looper.getMainLooper()).idle()
        val script = shadowOf(activity.webView).lastEvaluatedJavascript
        // Strips the call wrapper and its trailing '*' argument, leaving the JSON. For example,
        // window.postMessage({"id":"1"}, '*'); gives {"id":"1"}.
        val message = script.removePrefix("window.postMessage(").substringBeforeLast(", '*');")
        return JSONObject(message)
    }

    @Test
    fun knownBrandAndNewEmailStartTheCodeGrantAndResolve() {
        val answer = openBrandSignIn("1", JSONObject().put("eMailAddress", "new@example.org").put("brand", "gmxnet"))

        assertEquals("1", answer.getString("id"))
        assertEquals("resolve", answer.getString("type"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(CodeGrantActivity::class.java.name, started.component!!.className)
        assertEquals("new@example.org", started.getStringExtra(CodeGrantActivity.EXTRA_EMAIL))
        // The brand reaches the code grant in a different form from the one the page sent, here
        // with an underscore.
        assertEquals("gmx_net", started.getStringExtra(CodeGrantActivity.EXTRA_BRAND))
        assertTrue(reported.isEmpty())
    }

    @Test
    fun rejectionsAreAnsweredAndReported() {
        // An account with a finished login, so that the first request below is rejected as already
        // added.
        component.mailLoginAdapter.addAccount("known@example.org", "webde", "access", "refresh")

        // The brand here is unknown too, yet the reason is "already added": the existing-account
        // check wins.
        val alreadyAdded = openBrandSignIn("2", JSONObject().put("eMailAddress", "known@example.org").put("brand", "nobrand"))
        assertEquals("2", alreadyAdded.getString("id"))
        assertEquals("reject", alreadyAdded.getString("type"))
        assertEquals(BrandDetection.REJECT_ACCOUNT_ALREADY_ADDED, alreadyAdded.getString("reason"))

        val unknownBrand = openBrandSignIn("3", JSONObject().put("eMailAddress", "other@example.org").put("brand", "nobrand"))
        assertEquals(BrandDetection.REJECT_BRAND_UNKNOWN, unknownBrand.getString("reason"))

        // Without an email the reason is the generic one, even though the brand is valid.
        val missingEmail = openBrandSignIn("4", JSONObject().put("brand", "webde"))
        assertEquals(BrandDetection.REJECT_UNKNOWN, missingEmail.getString("reason"))

        assertNull(shadowOf(activity).nextStartedActivity)
        // Reports arrive in request order, and each throwable's message equals the reject reason
        // sent to the page.
        assertEquals(
            listOf(
                BrandDetection.REJECT_ACCOUNT_ALREADY_ADDED,
                BrandDetection.REJECT_BRAND_UNKNOWN,
                BrandDetection.REJECT_UNKNOWN
            ),
            reported.map { it.second?.message }
        )
        assertTrue(reported.all { it.first!!.contains("LoginWebViewException") })
    }
}
