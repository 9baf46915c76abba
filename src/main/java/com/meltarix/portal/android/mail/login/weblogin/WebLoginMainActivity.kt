/*
 * Shows the sign-in server's page in a WebView below a top bar, with an optional intro overlay on
 * top. onCreate builds the view model and hides the window from screenshots when the setting asks
 * for that. It starts the config download, the cleanup of earlier accounts and the referral check,
 * then composes the UI around the WebView and loads the login page. The page reaches the app
 * through the Chimera JS interface. When it starts a code grant, CodeGrantActivity runs, and a
 * successful result hands over to the app's mailbox and closes this screen. Back steps through the
 * WebView history before it closes the screen.
 */
package com.meltarix.portal.android.mail.login.weblogin

import android.app.Activity
import android.os.Bundle
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.ViewModelProvider

import com.meltarix.portal.android.lib.browser.CustomTabsLauncher
import com.meltarix.portal.android.looksui.LooksTheme
import com.meltarix.portal.android.mail.login.LoginModuleAdapter
import com.meltarix.portal.android.mail.login.LoginModulePreferences
import com.meltarix.portal.android.mail.login.R
import com.meltarix.portal.android.mail.login.authcodegrant.CodeGrantActivity
import com.meltarix.portal.android.mail.login.view.LoginActivityViewModel
import com.meltarix.portal.android.mail.login.weblogin.chimera.ChimeraLoginJsInterfaceListener
import com.meltarix.portal.chimera.ChimeraJsInterface
import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.ui.BaseActivity

import kotlinx.coroutines.delay

/**
 * The web login screen: a top bar with a back arrow over a WebView that shows the sign-in server's
 * login page. The page calls the app through the Chimera JS interface; a chosen account is signed
 * in by CodeGrantActivity.
 */
class WebLoginMainActivity : BaseActivity() {

    lateinit var loginModuleAdapter: LoginModuleAdapter
    lateinit var loginPreferences: LoginModulePreferences
    lateinit var customTabsLauncher: CustomTabsLauncher

    lateinit var viewModel: LoginActivityViewModel
    lateinit var webView: WebView

    /** True when this screen started the intro animation. */
    var introAnimationStarted = false
        private set

    /**
     * Registered when the activity is constructed, as the result API requires. Only RESULT_OK
     * counts; any other result leaves the user on the login page.
     */
    private val codeGrantLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            loginModuleAdapter.onAccountAdded(this)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ComponentProvider.getApplicationComponent().inject(this)
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(
            this,
            ComponentProvider.getApplicationComponent().loginActivityViewModelFactory
        )[LoginActivityViewModel::class.java]

        // FLAG_SECURE blocks screenshots and hides the window content in the recent-apps view.
        if (!viewModel.isScreenshotEnabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }

        // introAnimationStarted is a plain field, not Compose state, so the content block below
        // uses the value fixed here and would not redraw if it changed later.
        introAnimationStarted = viewModel.showIntroAnimation()
        if (introAnimationStarted) {
            viewModel.introAnimationShown()
        }

        viewModel.isForceUpdateRequired.observe(this) { required ->
            if (required == true) {
                forceAppUpdateHelper.showForceAppUpdateDialog(this)
            }
        }
        // These three calls run on every creation of the screen, including a re-creation after a
        // configuration change.
        viewModel.downloadCocosConfigs()
        viewModel.removePreviousAccounts()
        viewModel.checkForInstallationReferral()

        webView = createWebView()
        // The callback is always enabled, so it handles every back press while this activity is
        // active.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })

        setContent {
            LooksTheme {
                Column(Modifier.fillMaxSize()) {
                    // The bar's arrow goes through the back dispatcher, so it behaves the same as
                    // the system back key.
                    TopAppBar(
                        title = { WebLoginTitle() },
                        navigationIcon = {
                            IconButton(onClick = { onBackPressedDispatcher.onBackPressed() }) {
                                WebLoginBackIcon()
                            }
                        },
                        backgroundColor = LooksTheme.colors.surface
                    )
                    Box(Modifier.fillMaxSize()) {
                        // The factory hands over the one WebView built in onCreate, so the page
                        // and its history are held by the activity's field rather than created by
                        // the composition.
                        AndroidView(factory = { webView }, modifier = Modifier.fillMaxSize())
                        // Drawn after the WebView inside the Box, so the overlay covers the page
                        // until it fades.
                        if (introAnimationStarted) {
                            IntroAnimation()
                        }
                    }
                }
            }
        }
        // The page is loaded on each creation, so a re-created screen starts again at the login
        // page.
        webView.loadUrl(loginModuleAdapter.loginPageUrl)
    }

    @Composable
    private fun IntroAnimation() {
        // remember keeps visible across recompositions, and LaunchedEffect(Unit) runs once for
        // this composition. The overlay therefore starts fading 1200 ms after it first appears.
        var visible by remember { mutableStateOf(true) }
        LaunchedEffect(Unit) {
            delay(INTRO_ANIMATION_MILLIS)
            visible = false
        }
        AnimatedVisibility(visible = visible, exit = fadeOut()) {
            Box(
                Modifier.fillMaxSize().background(LooksTheme.colors.surface),
                contentAlignment = Alignment.Center
            ) {
                Text(text = stringResource(R.string.login_intro_welcome), color = LooksTheme.colors.onSurface)
            }
        }
    }

    private fun createWebView(): WebView {
        val view = WebView(this)
        // JavaScript must be on for the page to call the Chimera interface added below. DOM
        // storage allows the page to use web storage.
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.webViewClient = object : WebViewClient() {
            // Matching is a plain prefix test on the whole loginPageUrl text, so another path on
            // the same host counts as outside.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // Pages of the sign-in server stay in the WebView; any other link opens in a tab.
                if (url.startsWith(loginModuleAdapter.loginPageUrl)) {
                    return false
                }
                customTabsLauncher.openChromeTab(url, this@WebLoginMainActivity)
                // Returning true tells the WebView not to load the URL itself.
                return true
            }
        }
        val chimeraCallback = CodeGrantActivity.ChimeraCallback(
            startCodeGrantCallback = { email, brand ->
                runOnUiThread {
                    // JavaScript interface calls run on a WebView background thread, so the launch
                    // is moved to the UI thread.
                    codeGrantLauncher.launch(CodeGrantActivity.createIntent(this, email, brand))
                }
            },
            getAlreadyAddedEmails = { loginModuleAdapter.getAlreadyAddedEmails() },
            crashManagerCallback = { throwable, tag -> loginModuleAdapter.submitHandledCrash(throwable, tag) }
        )
        // Added before loadUrl in onCreate, so the interface already exists when the login page
        // first loads.
        view.addJavascriptInterface(
            ChimeraJsInterface(ChimeraLoginJsInterfaceListener(view, chimeraCallback)),
            ChimeraJsInterface.JS_INTERFACE_NAME
        )
        return view
    }

    override fun onStart() {
        super.onStart()
        // Started in onStart and stopped in onStop before super.onStop, so reach tracking runs
        // only while the screen is visible.
        viewModel.startReachTracking()
    }

    override fun onResume() {
        super.onResume()
        // The update check repeats on each resume. A required update then shows the dialog through
        // the observer set in onCreate.
        viewModel.checkCocosForceAppUpdate()
    }

    override fun onStop() {
        viewModel.stopReachTracking()
        super.onStop()
    }

    companion object {
        private const val INTRO_ANIMATION_MILLIS = 1200L
    }
}
