package com.meltarix.portal.ui.login.reenter

import com.meltarix.portal.android.mail.account.data.AccountId

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Passes the logouts that the authentication module reports on to the screens, which then ask the
 * user to sign in to that account again.
 */
class LogoutEventManager {

    data class LogoutEvent(val accountId: AccountId, val reason: Int)

    /**
     * Replay 1 hands the latest logout to a screen that starts collecting after it was sent, and
     * the 8 extra slots let tryEmit succeed without suspending.
     */
    private val _logoutEvents = MutableSharedFlow<LogoutEvent>(replay = 1, extraBufferCapacity = 8)
    val logoutEvents: SharedFlow<LogoutEvent> = _logoutEvents.asSharedFlow()

    fun onLogoutReceived(accountId: AccountId, reason: Int) {
        /**
         * tryEmit never suspends; when all buffer slots are held by slow collectors it returns
         * false and this event is dropped.
         */
        _logoutEvents.tryEmit(LogoutEvent(accountId, reason))
    }
}
