/*
 * Hosts a Compose security verification screen for one account. Callers build the launch Intent
 * with the companion builders, which store an account id, a confirmation id and the names of a
 * SecuritySubtype and a SecurityInitiatingSource as extras. onCreate reads these extras back and
 * passes them to the view model, but only on a fresh start. The screen renders the view model's
 * state flow and sends user actions to view model methods, and a back callback asks the view model
 * whether the activity may finish.
 */
package com.meltarix.portal.android.securityverification.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.meltarix.portal.android.looksui.LooksTheme
import com.meltarix.portal.android.mail.account.data.AccountId
import com.meltarix.portal.android.securityverification.SecurityVerificationModule
import com.meltarix.portal.android.securityverification.type.SecurityInitiatingSource
import com.meltarix.portal.android.securityverification.type.SecuritySubtype
import com.meltarix.portal.android.securityverification.unverifiedlogin.Source
import com.meltarix.portal.android.securityverification.unverifiedlogin.UnverifiedLoginObligation
import javax.inject.Inject

class SecurityVerificationActivity : ComponentActivity() {

    @Inject
    internal lateinit var viewModelFactory: SecurityVerificationViewModelFactory

    /**
     * Lazily created through the injected factory, so reading it before inject(this) runs would
     * hit an uninitialized lateinit.
     */
    private val viewModel: SecurityVerificationViewModel by viewModels { viewModelFactory }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before handleBackPress and setContent, because both lead to the factory-backed
        // view model.
        SecurityVerificationModule.getComponent().inject(this)

        handleBackPress()

        // On recreation the retained view model already holds its data, so init runs only when
        // there is no saved state.
        if (savedInstanceState == null) {
            intent.extras?.let { bundle ->
                // The typed getParcelable overload is only available from API 33 on
                val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= 33) {
                    bundle.getParcelable(EXTRA_ACCOUNT_ID, AccountId::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    bundle.getParcelable(EXTRA_ACCOUNT_ID)
                }
                // A missing or wrongly typed account extra makes this cast throw, as do the !!
                // reads below when their strings are absent; every companion builder sets all four
                // extras.
                val accountId = parcelable as AccountId
                val confirmationId = bundle.getString(EXTRA_CONFIRMATION_ID)!!
                val securityTypeString = bundle.getString(EXTRA_SECURITY_TYPE)!!
                val sourceString = bundle.getString(EXTRA_SOURCE)!!

                // valueOf throws IllegalArgumentException when a string is not a constant name, so
                // literals such as "UNVERIFIED_LOGIN" and "PROMPT" in the builders must match the
                // enum names exactly.
                viewModel.init(accountId, confirmationId, SecuritySubtype.valueOf(securityTypeString), SecurityInitiatingSource.valueOf(sourceString))
            }
        }

        setContent {
            // Recomposes the screen each time the view model emits a new state.
            val vmState by viewModel.state.collectAsState()
            LooksTheme {
                // onCloseActivity goes through the dispatcher, so closing from the UI passes the
                // same onBackClicked check as a system back press.
                VerificationScreen(
                    securitySubtype = viewModel.securitySubtype,
                    state = vmState,
                    errorMessageId = viewModel.errorMessageId,
                    onStartLogin = viewModel::confirmLogin,
                    onDismissAlertDialog = viewModel::blockLogin,
                    onOpenInbox = { viewModel.goToInbox(this@SecurityVerificationActivity) },
                    onSubmitPasswordChange = viewModel::changePassword,
                    onBackFromPasswordChange = viewModel::onErrorSubmittingPasswordChange,
                    onCloseActivity = { onBackPressedDispatcher.onBackPressed() }
                )
            }
        }
    }

    private fun handleBackPress() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // When onBackClicked returns false, the back press is consumed and the
                    // activity stays open.
                    if (viewModel.onBackClicked()) {
                        finish()
                    }
                }
            }
        )
    }

    companion object {

        private const val EXTRA_ACCOUNT_ID = "account_id"
        private const val EXTRA_CONFIRMATION_ID = "confirmation_id"
        private const val EXTRA_SECURITY_TYPE = "security_type"
        private const val EXTRA_SOURCE = "initiating_source"

        /**
         * Enum names are stored instead of the enums so onCreate can rebuild them with valueOf.
         * This is the only builder that adds FLAG_ACTIVITY_NEW_TASK.
         */
        fun getIntent(context: Context, accountId: AccountId, confirmationId: String, securitySubtype: SecuritySubtype, initiatingSource: SecurityInitiatingSource): Intent =
            Intent(context, SecurityVerificationActivity::class.java).apply {
                putExtra(EXTRA_ACCOUNT_ID, accountId)
                putExtra(EXTRA_CONFIRMATION_ID, confirmationId)
                putExtra(EXTRA_SECURITY_TYPE, securitySubtype.name)
                putExtra(EXTRA_SOURCE, initiatingSource.name)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }

        @JvmStatic
        fun getIntentForClientConfirmation(context: Context, unverifiedLoginObligation: UnverifiedLoginObligation): Intent {
            return Intent(context, SecurityVerificationActivity::class.java).apply {
                putExtra(EXTRA_ACCOUNT_ID, unverifiedLoginObligation.accountId)
                putExtra(EXTRA_CONFIRMATION_ID, unverifiedLoginObligation.confirmationId)
                putExtra(EXTRA_SECURITY_TYPE, "UNVERIFIED_LOGIN")
                putExtra(EXTRA_SOURCE, "PROMPT")
            }
        }

        @JvmStatic
        fun getIntentForUnverifiedLoginRequest(context: Context, unverifiedLoginObligation: UnverifiedLoginObligation): Intent {
            // The branches differ only in the source string: a push notification gives
            // "PUSH_NOTIFICATION" and a request gives "PROMPT", the same as
            // getIntentForClientConfirmation.
            return when (unverifiedLoginObligation.source) {
                is Source.PushNotification -> Intent(context, SecurityVerificationActivity::class.java).apply {
                    putExtra(EXTRA_ACCOUNT_ID, unverifiedLoginObligation.accountId)
                    putExtra(EXTRA_CONFIRMATION_ID, unverifiedLoginObligation.confirmationId)
                    putExtra(EXTRA_SECURITY_TYPE, "UNVERIFIED_LOGIN")
                    putExtra(EXTRA_SOURCE, "PUSH_NOTIFICATION")
                }

                is Source.Request -> Intent(context, SecurityVerificationActivity::class.java).apply {
                    putExtra(EXTRA_ACCOUNT_ID, unverifiedLoginObligation.accountId)
                    putExtra(EXTRA_CONFIRMATION_ID, unverifiedLoginObligation.confirmationId)
                    putExtra(EXTRA_SECURITY_TYPE, "UNVERIFIED_LOGIN")
                    putExtra(EXTRA_SOURCE, "PROMPT")
                }
            }
        }
    }
}
