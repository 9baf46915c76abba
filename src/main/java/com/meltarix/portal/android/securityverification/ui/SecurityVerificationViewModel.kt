/*
 * Drives a screen where the user confirms or blocks a login attempt on one account. init must run
 * first: it sets the account, subtype, confirmation UUID and tracking label, cancels that
 * account's notifications, and starts one coroutine that may refresh the UUID before fetching the
 * login description. User actions send an answer through the lazily built communicator and move
 * `state` to confirmed, blocked or change-password. Failures are tracked and published as string
 * resource ids on `errorMessageId`. A collector on `state` tracks an impression for each actions
 * state it observes.
 */
package com.meltarix.portal.android.securityverification.ui

import android.app.Activity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.meltarix.portal.android.lib.RequestException
import com.meltarix.portal.android.mail.account.data.Account2
import com.meltarix.portal.android.mail.account.data.AccountId
import com.meltarix.portal.android.mail.account.manager.AccountManager
import com.meltarix.portal.android.mail.tracking.Tracker
import com.meltarix.portal.android.securityverification.R
import com.meltarix.portal.android.securityverification.SecurityVerificationModuleAdapter
import com.meltarix.portal.android.securityverification.UserAnswer
import com.meltarix.portal.android.securityverification.network.SecurityVerificationCommunicator
import com.meltarix.portal.android.securityverification.notification.SecurityNotificationManager
import com.meltarix.portal.android.securityverification.tracking.TrackerSections
import com.meltarix.portal.android.securityverification.type.SecurityInitiatingSource
import com.meltarix.portal.android.securityverification.type.SecuritySubtype
import com.meltarix.portal.android.securityverification.ui.SecurityVerificationActionsState.LoginBlocked
import com.meltarix.portal.android.securityverification.ui.SecurityVerificationActionsState.LoginConfirmed
import com.meltarix.portal.android.securityverification.ui.SecurityVerificationActionsState.WarningInfo
import com.meltarix.portal.android.securityverification.unverifiedlogin.UnverifiedLoginUseCase

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import timber.log.Timber

/**
 * The dispatcher defaults to Dispatchers.IO and runs the network, timeout and user-answer work;
 * the other coroutines use viewModelScope's own dispatcher.
 */
class SecurityVerificationViewModel(
    private val moduleAdapter: SecurityVerificationModuleAdapter,
    private val accountManager: AccountManager,
    internal val tracker: Tracker,
    private val securityNotificationManager: SecurityNotificationManager,
    private val confirmationProcessMetadataResponseProcessor: ConfirmationProcessMetadataResponseProcessor,
    internal val unverifiedLoginUseCase: UnverifiedLoginUseCase,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : ViewModel() {

    /**
     * The UUID corresponds to the client confirmation prompt obligation.
     * It can either be obtained from a push notification or directly from the server (in case push doesn't work)
     */
    internal lateinit var confirmationProcessUuid: String
    /**
     * These lateinit fields are assigned only in init, so calling any other public method before
     * init throws UninitializedPropertyAccessException.
     */
    internal lateinit var account: Account2
    lateinit var securitySubtype: SecuritySubtype
    internal lateinit var trackingLabel: String

    /**
     * init overwrites this initial warning state with the account's email and brand before any
     * metadata arrives.
     */
    private val _state =
        MutableStateFlow<SecurityVerificationState>(WarningInfo("", "", ""))
    val state: StateFlow<SecurityVerificationState> = _state.asStateFlow()

    /**
     * With replay = 1, a collector that subscribes after an emission still receives the latest
     * message id.
     */
    private val _errorMessageId = MutableSharedFlow<Int>(replay = 1)
    val errorMessageId: SharedFlow<Int> = _errorMessageId.asSharedFlow()

    /**
     * Built on first use from `account`, so it must not be touched before init; once built, it
     * keeps the account id it was created with.
     */
    private val securityVerificationCommunicator: SecurityVerificationCommunicator by lazy { moduleAdapter.getSecurityVerificationNetworkCommunicator(account.accountId) }

    fun init(
        accountId: AccountId,
        confirmationProcessUuid: String,
        securitySubtype: SecuritySubtype,
        initiatingSource: SecurityInitiatingSource
    ) {
        this.confirmationProcessUuid = confirmationProcessUuid
        account = accountManager.getAccount(accountId)
        this.securitySubtype = securitySubtype
        // The label depends on both subtype and initiating source, and it is passed to every
        // tracker call in this class.
        trackingLabel = securitySubtype.trackingLabel(initiatingSource)

        tracker.callTracker(accountId.databaseId, TrackerSections.NOTIFICATION_OPEN, trackingLabel)

        // Runs in its own coroutine, so init does not wait for the notifications to be cancelled.
        viewModelScope.launch {
            securityNotificationManager.cancelNotificationsForAccount(accountId, securitySubtype)
        }

        // The impression collector is launched before the warning state is set below.
        trackPageImpressions()

        _state.value = WarningInfo(account.email ?: "", account.brand.userVisibleStr)

        // Both steps run in one coroutine, so the metadata request starts only after the prompt
        // request has finished or timed out. It then uses whichever UUID is current.
        viewModelScope.launch {
            if (securitySubtype == SecuritySubtype.UNVERIFIED_LOGIN &&
                initiatingSource == SecurityInitiatingSource.PUSH_NOTIFICATION
            ) {
                makeTimedRequestForPrompt()
            }

            getLoginConfirmationMetadata()
        }
    }

    /**
     * Replaces the UUID with a fresh confirmation id when the server returns an obligation. If the
     * result is null or the timeout expires, the UUID passed to init stays. Only the timeout is
     * caught here; any other exception from requestObligation reaches the caller.
     */
    internal suspend fun makeTimedRequestForPrompt() {
        withContext(dispatcher) {
            try {
                withTimeout(moduleAdapter.requestTimeoutForClientConfirmationPrompt) {
                    val obligation = unverifiedLoginUseCase.requestObligation(account)
                    if (obligation != null) {
                        confirmationProcessUuid = obligation.confirmationId
                    }
                }
            } catch (e: TimeoutCancellationException) {
                Timber.e("The request for client confirmation prompt timed out. Perform metadata request with data from push notification.")
            }
        }
    }

    /**
     * The click is tracked at once. The state becomes LoginBlocked only after the answer is sent;
     * on failure the state is left unchanged and an error is tracked and emitted.
     */
    fun blockLogin() {
        tracker.callTracker(account.accountId.databaseId, TrackerSections.CLICK_BLOCK, trackingLabel)

        viewModelScope.launch(dispatcher) {
            try {
                securityVerificationCommunicator.sendUserAnswer(confirmationProcessUuid, UserAnswer.BLOCK)
                _state.value = LoginBlocked(account.brand.userVisibleStr)
            } catch (e: Exception) {
                Timber.e(e, "Error while blocking login")
                displayError(SecurityVerificationError.BLOCK_LOGIN_ERROR)
            }
        }
    }

    /**
     * Mirrors blockLogin with the CONFIRM answer. A failure leaves the current screen in place and
     * emits CONFIRM_LOGIN_ERROR.
     */
    fun confirmLogin() {
        tracker.callTracker(account.accountId.databaseId, TrackerSections.CLICK_CONFIRM, trackingLabel)

        viewModelScope.launch(dispatcher) {
            try {
                securityVerificationCommunicator.sendUserAnswer(confirmationProcessUuid, UserAnswer.CONFIRM)
                _state.value = LoginConfirmed
            } catch (e: Exception) {
                Timber.e(e, "Error while confirming login")
                displayError(SecurityVerificationError.CONFIRM_LOGIN_ERROR)
            }
        }
    }

    /**
     * The close click is tracked according to the current state, but navigation to the main
     * activity happens in every case, including the unexpected else branch.
     */
    fun goToInbox(activity: Activity) {
        when (_state.value) {
            is LoginConfirmed -> {
                tracker.callTracker(
                    account.accountId.databaseId,
                    TrackerSections.CLICK_CLOSE_IN_CONFIRMED,
                    trackingLabel
                )
            }
            is LoginBlocked -> {
                tracker.callTracker(account.accountId.databaseId, TrackerSections.CLICK_CLOSE_IN_BLOCKED, trackingLabel)
            }
            else -> {
                Timber.e("Reached the inbox before the last step (either login confirm or block message screen")
            }
        }

        moduleAdapter.goToMainActivity(activity)
    }

    /**
     * The URL is built from the account and the current confirmation UUID. The ChangePassword
     * state carries it to the UI; if it cannot be retrieved, the state stays as it was.
     */
    fun changePassword() {
        tracker.callTracker(
            account.accountId.databaseId,
            TrackerSections.CLICK_CHANGE_PASSWORD_IN_BLOCKED,
            trackingLabel
        )

        viewModelScope.launch(dispatcher) {
            try {
                val url = moduleAdapter.getChangePasswordUrl(account, confirmationProcessUuid)
                _state.value = SecurityVerificationState.ChangePassword(url)
            } catch (e: Exception) {
                Timber.e(e, "Exception occurred during the retrieval of the change password link")
                displayError(SecurityVerificationError.CHANGE_PASSWORD_ERROR)
            }
        }
    }

    /**
     * A non-successful response is turned into an exception, so it shares the catch path with
     * network and parsing failures. Every failure emits FETCH_METADATA_ERROR.
     */
    internal suspend fun getLoginConfirmationMetadata() {
        withContext(dispatcher) {
            try {
                val response = securityVerificationCommunicator.requestConfirmationMetadata(confirmationProcessUuid)
                if (!response.isSuccessful) {
                    throw RequestException("Response is not successful")
                }
                val loginDescription = confirmationProcessMetadataResponseProcessor.createLoginDescriptionFromResponse(response)
                // A login confirmed or blocked meanwhile keeps its state; only the warning screen takes the description.
                _state.update { if (it is WarningInfo) WarningInfo(account.email ?: "", account.brand.userVisibleStr, loginDescription) else it }
            } catch (e: Exception) {
                // Only a warning is logged, and the exception itself is not passed to Timber.
                Timber.w("Fetching metadata for security verification failed")
                displayError(SecurityVerificationError.FETCH_METADATA_ERROR)
            }
        }
    }

    /**
     * The collection lasts as long as viewModelScope. States that are not
     * SecurityVerificationActionsState carry no impressionTracker and are skipped.
     */
    private fun trackPageImpressions() {
        viewModelScope.launch {
            state.collect {
                if (it is SecurityVerificationActionsState) {
                    tracker.callTracker(account.accountId.databaseId, it.impressionTracker, trackingLabel)
                }
            }
        }
    }

    /**
     * Tracks the back press for actions states. For UNVERIFIED_LOGIN it returns false and emits
     * the back-button snackbar message; for every other subtype it returns true.
     */
    fun onBackClicked(): Boolean {
        trackBackButtonClick(state.value)

        return if (securitySubtype == SecuritySubtype.UNVERIFIED_LOGIN) {
            viewModelScope.launch {
                _errorMessageId.emit(R.string.snackbar_message_back_button_press)
            }
            false
        } else {
            true
        }
    }

    private fun trackBackButtonClick(state: SecurityVerificationState) {
        if (state is SecurityVerificationActionsState) {
            tracker.callTracker(account.accountId.databaseId, state.backNavigationTracker, trackingLabel)
        }
    }

    /**
     * Emits the generic message without any tracking call, unlike displayError.
     */
    fun onErrorSubmittingPasswordChange() {
        viewModelScope.launch {
            _errorMessageId.emit(R.string.security_notification_generic_error)
        }
    }

    /**
     * Suspends because it emits on the shared flow, so it is called only from coroutines. For
     * example, error label "x" and tracking label "y" are tracked as "x&y", and then the error's
     * message id is emitted.
     */
    private suspend fun displayError(error: SecurityVerificationError) {
        val trackingErrLabel = error.trackingErrLabel + "&" + trackingLabel
        tracker.callTracker(account.accountId.databaseId, TrackerSections.ERROR_GENERAL, trackingErrLabel)

        _errorMessageId.emit(error.messageResId)
    }
}
