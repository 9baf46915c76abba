package com.meltarix.portal.android.mail.login.authcodegrant

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope

import com.meltarix.portal.android.mail.login.LoginModule

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

import java.io.IOException

/**
 * Signs in one account by the OAuth code grant: shows the sign-in server's authorize page for the
 * email and brand the login page chose, catches the redirect with the code, exchanges the code for
 * tokens and adds the account to the app.
 */
class CodeGrantActivity : ComponentActivity() {

    /**
     * What the web login page's JS interface hands over to the app: starting this activity, the
     * emails already in the app and crash reporting.
     */
    class ChimeraCallback(
        val startCodeGrantCallback: (email: String, brand: String) -> Unit,
        val getAlreadyAddedEmails: () -> Set<String>,
        val crashManagerCallback: (throwable: Throwable, tag: String) -> Unit
    )

    lateinit var webView: WebView
    private lateinit var email: String
    private lateinit var brand: String
    /**
     * Set on the first redirect that carries a code, so a second matching redirect does not
     * exchange the same code again.
     */
    private var exchangeStarted = false
    /**
     * Redirects are not followed, so a 3xx from the token endpoint fails isSuccessful and throws.
     */
    private val okHttpClient = OkHttpClient.Builder().followRedirects(false).build()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes empty text, sent as an empty login_hint and brand and passed on
        // to addAccount.
        email = intent.getStringExtra(EXTRA_EMAIL).orEmpty()
        brand = intent.getStringExtra(EXTRA_BRAND).orEmpty()

        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                handleRedirect(request.url)

            // Older WebView versions call only this String overload; both lead to handleRedirect.
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                handleRedirect(Uri.parse(url))
        }
        setContentView(webView)
        webView.loadUrl(createAuthorizeUrl())
    }

    /**
     * Gives "<packageName>.codegrant:/callback"; the token request must send the same value as the
     * authorize request.
     */
    private fun redirectUri(): String = "$packageName$REDIRECT_SCHEME_POSTFIX:/$REDIRECT_PATH"

    /**
     * signInBaseUrl is joined to "authorize" with no separator, so it must end in a slash.
     */
    private fun createAuthorizeUrl(): String =
        Uri.parse(LoginModule.adapter.signInBaseUrl + PATH_AUTHORIZE).buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", CLIENT_ID)
            .appendQueryParameter("redirect_uri", redirectUri())
            .appendQueryParameter("login_hint", email)
            .appendQueryParameter("brand", brand)
            .build()
            .toString()

    /**
     * True when the url is the redirect back to the app, which then ends this page's loading.
     */
    private fun handleRedirect(url: Uri): Boolean {
        if (!url.toString().startsWith(redirectUri())) {
            return false
        }
        val code = url.getQueryParameter("code")
        // A redirect without a code ends the login as cancelled.
        if (code.isNullOrEmpty()) {
            finishWith(Activity.RESULT_CANCELED)
        } else if (!exchangeStarted) {
            exchangeStarted = true
            exchangeCode(code)
        }
        // True for every redirect, so the WebView never tries to load the app's own scheme.
        return true
    }

    private fun exchangeCode(code: String) {
        lifecycleScope.launch {
            try {
                // lifecycleScope runs on the main thread; the network call and addAccount run on
                // IO, and finishWith runs back on main.
                val tokens = withContext(Dispatchers.IO) { requestTokens(code) }
                withContext(Dispatchers.IO) {
                    LoginModule.adapter.addAccount(
                        email,
                        brand,
                        tokens.getString("access_token"),
                        tokens.getString("refresh_token")
                    )
                }
                finishWith(Activity.RESULT_OK)
            } catch (e: Exception) {
                LoginModule.adapter.submitHandledCrash(e, "CodeGrantException")
                finishWith(Activity.RESULT_CANCELED)
            }
        }
    }

    private fun requestTokens(code: String): JSONObject {
        val body = FormBody.Builder()
            .add("grant_type", "authorization_code")
            .add("code", code)
            .add("redirect_uri", redirectUri())
            .add("client_id", CLIENT_ID)
            .build()
        val request = Request.Builder().url(LoginModule.adapter.signInBaseUrl + PATH_TOKEN).post(body).build()
        okHttpClient.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IOException("Token exchange failed: ${response.code} $text")
            }
            return JSONObject(text)
        }
    }

    private fun finishWith(resultCode: Int) {
        setResult(resultCode)
        finish()
    }

    companion object {
        const val EXTRA_EMAIL = "CodeGrantActivity.EMAIL"
        const val EXTRA_BRAND = "CodeGrantActivity.BRAND"
        const val CLIENT_ID = "mail_app"
        private const val PATH_AUTHORIZE = "authorize"
        private const val PATH_TOKEN = "token"
        private const val REDIRECT_SCHEME_POSTFIX = ".codegrant"
        private const val REDIRECT_PATH = "callback"

        fun createIntent(context: Context, email: String, brand: String): Intent =
            Intent(context, CodeGrantActivity::class.java)
                .putExtra(EXTRA_EMAIL, email)
                .putExtra(EXTRA_BRAND, brand)
    }
}
