/*
 * Tests the rules of SecurityVerificationViewModel without the activity. A view model is assembled
 * from the application and module components against a StubServer, driven through init and its
 * actions, and checked through its state flow and the tracking events the stub records. waitUntil
 * pumps the main looper until a condition holds, and events filters the recorded tracking events
 * by action.
 */
package com.meltarix.portal.android.securityverification.ui

import android.os.Looper

import com.meltarix.portal.android.mail.account.data.AccountId
import com.meltarix.portal.android.securityverification.SecurityVerificationModule
import com.meltarix.portal.android.securityverification.type.SecurityInitiatingSource
import com.meltarix.portal.android.securityverification.type.SecuritySubtype
import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.network.ServerSettings
import com.meltarix.portal.stubs.SecurityVerificationStubRoute.ConfirmationProcess
import com.meltarix.portal.stubs.StubServer

import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SecurityVerificationRulesTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    private lateinit var accountId: AccountId

    @Before
    fun setUp() {
        server = StubServer().start()
        ServerSettings.setBaseUrl(app, server.baseUrl)
        val preferences = ComponentProvider.getApplicationComponent().preferences
        val account = preferences.newAccount()
        account.email = EMAIL
        account.brand = 1
        account.save(preferences)
        accountId = account.toAccountId()
        // The process is seeded under "current", the id both init and the prompt request's answer
        // refer to.
        server.securityVerification.processes["current"] = ConfirmationProcess(EMAIL, 0L, "Hamburg", "Firefox")
    }

    @After
    fun tearDown() = server.close()

    /**
     * Builds each view model by hand from the dependencies the app's components provide, so every
     * call returns a fresh instance.
     */
    private fun viewModel(): SecurityVerificationViewModel {
        val app = ComponentProvider.getApplicationComponent()
        val module = SecurityVerificationModule.getComponent()
        return SecurityVerificationViewModel(
            moduleAdapter = app.securityVerificationModuleAdapter,
            accountManager = app.accountManager,
            tracker = app.tracker,
            securityNotificationManager = module.securityNotificationManager,
            confirmationProcessMetadataResponseProcessor = module.confirmationProcessMetadataResponseProcessor,
            unverifiedLoginUseCase = module.unverifiedLoginUseCase,
        )
    }

    /**
     * Unlike the activity test's waitFor, this checks the condition before any looper pump, and a
     * timeout reports the recorded tracking events.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (System.currentTimeMillis() > end) throw AssertionError("timed out; events: ${server.accounts.trackingEvents}")
            Thread.sleep(20)
        }
    }

    private fun events(action: String) = server.accounts.trackingEvents.filter { it.optString("action") == action }

    @Test
    fun impressionIsTrackedOncePerStateAndErrorsJoinTheirLabel() {
        val vm = viewModel()
        vm.init(accountId, "current", SecuritySubtype.SUSPICIOUS_LOGIN, SecurityInitiatingSource.PROMPT)
        // Waits until the metadata has filled in the login description of the warning state.
        waitUntil { (vm.state.value as? SecurityVerificationActionsState.WarningInfo)?.loginDescription != null }

        vm.confirmLogin()
        waitUntil { vm.state.value == SecurityVerificationActionsState.LoginConfirmed }
        // Confirming twice sends two click events, but the state does not change again, so the
        // confirmed impression must be tracked only once.
        vm.confirmLogin()
        waitUntil { events("click_confirm").size == 2 && events("impression_confirmed").isNotEmpty() }
        // The short sleep gives a possible duplicate impression time to arrive before the count is
        // checked.
        Thread.sleep(300)
        assertEquals(1, events("impression_confirmed").size)
        assertEquals("type=suspicious_login&source=prompt", events("impression_confirmed").single().optString("label"))

        // The server no longer knows the process: the error is tracked with its label joined to the page's.
        server.securityVerification.processes.clear()
        vm.blockLogin()
        waitUntil { events("error_general").isNotEmpty() }
        // The label is "errtype=block" joined with "&" to the page's type and source label.
        assertEquals("errtype=block&type=suspicious_login&source=prompt", events("error_general").single().optString("label"))
    }

    @Test
    fun promptRequestReplacesTheIdUnlessItTimesOut() {
        val answered = viewModel().apply {
            account = ComponentProvider.getApplicationComponent().accountManager.getAccount(accountId)
            confirmationProcessUuid = "from-push"
        }
        // Called directly, with account and id set as init would set them. Answered in time, the
        // prompt request replaces the push id with the server's "current".
        runBlocking { answered.makeTimedRequestForPrompt() }
        assertEquals("current", answered.confirmationProcessUuid)

        // The 7 s prompt delay makes the request time out, so the id from the push is kept.
        server.securityVerification.promptDelayMillis = 7_000
        val timedOut = viewModel().apply {
            account = ComponentProvider.getApplicationComponent().accountManager.getAccount(accountId)
            confirmationProcessUuid = "from-push"
        }
        runBlocking { timedOut.makeTimedRequestForPrompt() }
        assertEquals("from-push", timedOut.confirmationProcessUuid)
    }

    companion object {
        const val EMAIL = "ben@example.org"
    }
}
