/*
 * Renders the security verification screen from a SecurityVerificationState: each of the three
 * action states becomes a MessagePage with icon, title, body and buttons, and ChangePassword
 * becomes a WebView page. The subtype picks one of two sets of strings on every page. The screen
 * keeps no state besides the scaffold; each button only calls its callback, and the caller decides
 * the next state. Error message ids arrive on a SharedFlow and are shown as snackbars one after
 * another.
 */
package com.meltarix.portal.android.securityverification.ui

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Scaffold
import androidx.compose.material.SnackbarHost
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.meltarix.portal.android.looksui.LooksTheme
import com.meltarix.portal.android.securityverification.R
import com.meltarix.portal.android.securityverification.type.SecuritySubtype

import kotlinx.coroutines.flow.SharedFlow

/**
 * The security verification screen: the warning about a login with confirm and block, the
 * confirmed and blocked results, the change password page, and error messages as a snackbar.
 */
@Composable
fun VerificationScreen(
    securitySubtype: SecuritySubtype,
    state: SecurityVerificationState,
    errorMessageId: SharedFlow<Int>,
    onStartLogin: () -> Unit,
    onDismissAlertDialog: () -> Unit,
    onOpenInbox: () -> Unit,
    onSubmitPasswordChange: () -> Unit,
    onBackFromPasswordChange: () -> Unit,
    onCloseActivity: () -> Unit,
) {
    // The same scaffoldState goes to the collector below and to the Scaffold, so showSnackbar
    // shows in this Scaffold's host.
    val scaffoldState = rememberScaffoldState()
    // Read here because the coroutine below cannot call stringResource; getString resolves the id
    // at the moment it is collected.
    val context = LocalContext.current
    // Keyed on the flow, so recompositions keep the running collector and only a different flow
    // restarts it. showSnackbar suspends until the snackbar is dismissed, so the next id is taken
    // only after the current message is gone.
    LaunchedEffect(errorMessageId) {
        errorMessageId.collect { messageId ->
            scaffoldState.snackbarHostState.showSnackbar(context.getString(messageId))
        }
    }
    // SecuritySubtype has two values, so false here means SUSPICIOUS_LOGIN, which gets the plain
    // strings on every page.
    val unverified = securitySubtype == SecuritySubtype.UNVERIFIED_LOGIN

    // The content lambda gets the top bar's padding, which every page applies through the modifier
    // below.
    Scaffold(
        scaffoldState = scaffoldState,
        snackbarHost = { SnackbarHost(it) },
        topBar = {
            TopAppBar(
                title = { Text(stringResource(if (unverified) R.string.unverified_login_toolbar_title else R.string.toolbar_title)) },
                navigationIcon = {
                    IconButton(onClick = onCloseActivity) {
                        Icon(Icons.Default.Close, contentDescription = stringResource(de.web.mobile.android.mail.R.string.security_verification_close))
                    }
                },
            )
        },
    ) { padding ->
        val modifier = Modifier.padding(padding)
        // The branches cover ChangePassword and all three action states, so a new state type needs
        // its own branch here.
        when (state) {
            is SecurityVerificationActionsState.WarningInfo -> MessagePage(
                modifier = modifier,
                iconId = R.drawable.account_attention,
                title = stringResource(if (unverified) R.string.title_unverified_login_warning else R.string.title_warning),
                body = stringResource(if (unverified) R.string.body_unverified_login_warning else R.string.body_warning, state.email, state.brand),
                detail = state.loginDescription,
            ) {
                // Confirm goes to onStartLogin and block to onDismissAlertDialog. The detail line
                // above stays hidden while loginDescription is null, and it appears on
                // recomposition once the metadata has arrived.
                Button(onClick = onStartLogin, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(if (unverified) R.string.button_unverified_login_confirm else R.string.confirm_login))
                }
                OutlinedButton(onClick = onDismissAlertDialog, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(if (unverified) R.string.button_unverified_login_block else R.string.block_login))
                }
            }

            is SecurityVerificationActionsState.LoginConfirmed -> MessagePage(
                modifier = modifier,
                iconId = R.drawable.account_check,
                title = stringResource(if (unverified) R.string.title_unverified_login_confirmed else R.string.title_confirmed),
                body = stringResource(if (unverified) R.string.body_unverified_login_confirmed else R.string.body_confirmed),
            ) {
                // A confirmed login offers only one way on: the inbox.
                Button(onClick = onOpenInbox, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(if (unverified) R.string.button_unverified_login_confirmation_done else R.string.go_to_mailbox))
                }
            }

            is SecurityVerificationActionsState.LoginBlocked -> MessagePage(
                modifier = modifier,
                iconId = R.drawable.account_error,
                title = stringResource(if (unverified) R.string.title_unverified_login_blocked else R.string.title_blocked),
                body = stringResource(if (unverified) R.string.body_unverified_login_blocked else R.string.body_blocked, state.brand),
            ) {
                // After a block, the primary action leads to the password change. The outlined
                // button shares onOpenInbox with the change page's success.
                Button(onClick = onSubmitPasswordChange, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(if (unverified) R.string.button_unverified_login_change_password else R.string.go_to_password_change))
                }
                OutlinedButton(onClick = onOpenInbox, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(if (unverified) R.string.button_unverified_login_change_password_later else R.string.go_to_mailbox))
                }
            }

            is SecurityVerificationState.ChangePassword -> ChangePasswordPage(
                modifier = modifier,
                url = state.url,
                onSuccess = onOpenInbox,
                onError = onBackFromPasswordChange,
            )
        }
    }
}

/**
 * Stacks the icon, title, body, an optional detail and the caller's buttons in one centred column
 * that scrolls when it is taller than the screen.
 */
@Composable
private fun MessagePage(
    modifier: Modifier,
    iconId: Int,
    title: String,
    body: String,
    detail: String? = null,
    buttons: @Composable () -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Decorative, so it has no content description; the title text below carries the meaning.
        Image(painterResource(iconId), contentDescription = null, modifier = Modifier.size(72.dp))
        Text(title, style = LooksTheme.typography.h6, textAlign = TextAlign.Center)
        Text(body, textAlign = TextAlign.Center)
        // With spacedBy, spacing is placed only between children that are present, so a missing
        // detail leaves no empty gap.
        if (detail != null) {
            Text(detail, style = LooksTheme.typography.subtitle2, textAlign = TextAlign.Center)
        }
        // The Spacer's 12dp plus the 12dp spacing on each side gives 36dp between the last text
        // and the first button.
        Spacer(Modifier.height(12.dp))
        buttons()
    }
}

/**
 * Shows the server's change password page; reaching the success address ends the flow, and a page
 * that fails to load counts as an error of the password change.
 */
@Composable
private fun ChangePasswordPage(modifier: Modifier, url: String, onSuccess: () -> Unit, onError: () -> Unit) {
    // The WebViewClient is created once in the factory, so it reads these holders to reach the
    // callbacks of the latest composition, not those of the first.
    val currentOnSuccess = rememberUpdatedState(onSuccess)
    val currentOnError = rememberUpdatedState(onError)
    val successPath = stringResource(R.string.password_change_success_url_path)
    // There is no update block, so the factory runs only when the view is created. A later url in
    // the state does not reload the page.
    AndroidView(
        modifier = modifier.fillMaxSize(),
        factory = { context ->
            WebView(context).apply {
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        // Matches on the path's end only, so any host or query with that path
                        // counts as success; a null path is read as an empty one. Returning true
                        // on success stops the WebView from loading that page. Other addresses
                        // return false and load normally. The first loadUrl below is not passed
                        // through this method.
                        val success = request.url.path.orEmpty().endsWith(successPath)
                        if (success) {
                            currentOnSuccess.value()
                        }
                        return success
                    }

                    // Only HTTP error responses of the main document end the flow; failing images
                    // or scripts inside the page are ignored.
                    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                        if (request.isForMainFrame) {
                            currentOnError.value()
                        }
                    }
                }
                // Loads only once, when the view is created.
                loadUrl(url)
            }
        },
    )
}
