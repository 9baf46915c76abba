/*
 * Drives CodeGrantActivity through a code grant login against the server of StubServerRule. The
 * activity loads an authorize URL into its WebView. signIn reads login_hint, client_id and
 * redirect_uri from that URL, posts them with a password to the server's authorize endpoint, and
 * hands the returned Location to the WebView client as if the page had navigated there.
 * waitUntilFinished then pumps the main looper until the activity finishes, and the tests check
 * the result code and the stored accounts.
 */
package com.meltarix.portal.android.mail.login.authcodegrant

import android.app.Activity
import android.net.Uri
import android.os.Looper

import com.meltarix.portal.android.mail.account.data.AccountBrand
import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.stubs.StubServerRule

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The code grant login against the sign-in stand-in: the test plays the user in the WebView (it
 * submits the authorize form and hands the redirect to the WebView's client).
 */
@RunWith(RobolectricTestRunner::class)
class CodeGrantActivityTest {

    private val component = ComponentProvider.getApplicationComponent()
    private val context = component.applicationContext
    @get:Rule
    val stubServer = StubServerRule()
    private val server get() = stubServer.server
    /**
     * Redirects are not followed, so the Location header carrying the code can be read and passed
     * to the WebView by hand.
     */
    private val browser = OkHttpClient.Builder().followRedirects(false).build()

    @Suppress("DEPRECATION")
    private fun signIn(activity: CodeGrantActivity, password: String): String? {
        val authorizeUrl = Uri.parse(shadowOf(activity.webView).lastLoadedUrl)
        val form = FormBody.Builder()
            .add("email", authorizeUrl.getQueryParameter("login_hint")!!)
            .add("password", password)
            .add("client_id", authorizeUrl.getQueryParameter("client_id")!!)
            .add("redirect_uri", authorizeUrl.getQueryParameter("redirect_uri")!!)
            .build()
        // Without a Location header, signIn returns null and the WebView client is never called.
        val location = browser.newCall(Request.Builder().url(server.baseUrl + "signin/authorize").post(form).build())
            .execute().use { it.header("Location") } ?: return null
        shadowOf(activity.webView).webViewClient.shouldOverrideUrlLoading(activity.webView, location)
        return location
    }

    private fun waitUntilFinished(activity: Activity) {
        // After five seconds the wait ends without failing, and the assertions that follow report
        // an activity that never finished.
        val end = System.currentTimeMillis() + 5000
        while (!activity.isFinishing && System.currentTimeMillis() < end) {
            // Idling the main looper runs work posted to it, and the sleep lets background work
            // move on between rounds.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun codeGrantAddsTheAccount() {
        val intent = CodeGrantActivity.createIntent(context, "anna@example.org", AccountBrand.WEBDE.value)
        val activity = Robolectric.buildActivity(CodeGrantActivity::class.java, intent).setup().get()
        val authorizeUrl = Uri.parse(shadowOf(activity.webView).lastLoadedUrl)
        // With the query cleared, this checks that the WebView loaded the server's authorize
        // endpoint. Its parameters are checked separately.
        assertEquals(server.baseUrl + "signin/authorize", authorizeUrl.buildUpon().clearQuery().build().toString())
        assertEquals("anna@example.org", authorizeUrl.getQueryParameter("login_hint"))

        signIn(activity, "secret")
        waitUntilFinished(activity)

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val account = component.preferences.accounts.single()
        assertEquals("anna@example.org", account.email)
        assertEquals(AccountBrand.WEBDE.number, account.brand)
        assertTrue(account.isUsingOAuth)
    }

    @Test
    fun aRedirectWithAnUnknownCodeAddsNoAccount() {
        val intent = CodeGrantActivity.createIntent(context, "anna@example.org", AccountBrand.WEBDE.value)
        val activity = Robolectric.buildActivity(CodeGrantActivity::class.java, intent).setup().get()
        val redirect = Uri.parse(shadowOf(activity.webView).lastLoadedUrl).getQueryParameter("redirect_uri")

        // Skips the form and fakes the redirect with a code the server never issued. The activity
        // must then cancel and store no account.
        @Suppress("DEPRECATION")
        shadowOf(activity.webView).webViewClient.shouldOverrideUrlLoading(activity.webView, "$redirect?code=forged")
        waitUntilFinished(activity)

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(component.preferences.accounts.isEmpty())
    }
}
