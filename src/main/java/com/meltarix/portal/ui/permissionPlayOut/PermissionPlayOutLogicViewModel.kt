package com.meltarix.portal.ui.permissionPlayOut

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.meltarix.portal.account.Account
import com.meltarix.portal.account.Preferences
import com.meltarix.portal.util.viewmodel.Event

import java.io.IOException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Decides whether the permission play-out layer is shown: for a lead-gen ad always (with the ad's
 * page), at app start when the server's settings ask for it. A forced layer first shows the
 * blocking progress while its page loads.
 */
class PermissionPlayOutLogicViewModel(
    private val permissionPlayOutHelper: PermissionPlayOutHelper,
    private val preferences: Preferences,
    private val backgroundDispatcher: CoroutineDispatcher
) : ViewModel() {

    /**
     * Each event is wrapped in Event, so an observer that subscribes again does not act on it a
     * second time.
     */
    private val _showPPPDialogEvent = MutableLiveData<Event<PPPDialogInfoWrapper>>()
    val showPPPDialogEvent: LiveData<Event<PPPDialogInfoWrapper>> = _showPPPDialogEvent

    private val _showProgressEvent = MutableLiveData<Event<Unit>>()
    val showProgressEvent: LiveData<Event<Unit>> = _showProgressEvent

    private val _hideProgressEvent = MutableLiveData<Event<Unit>>()
    val hideProgressEvent: LiveData<Event<Unit>> = _hideProgressEvent

    /**
     * [triggered] is true when the user asked for the layer (a click), false for the app-start
     * check.
     */
    fun checkPermissionPlayOut(usecase: Usecase, userAgentId: String, triggered: Boolean = false) {
        Timber.d("checkPermissionPlayOut(%s, triggered=%s)", usecase, triggered)
        // loadSettings and preloadLayer block, so this runs on backgroundDispatcher. LiveData
        // values are set only on the main thread, through withContext(Dispatchers.Main).
        viewModelScope.launch(backgroundDispatcher) {
            when (usecase) {
                is Usecase.LeadgenAd -> {
                    // An unknown account uuid shows nothing.
                    val account = preferences.getAccount(usecase.accountUuid) ?: return@launch
                    // The ad's page is used as is, with no server round trip. forceMode is false,
                    // so no progress is shown and nothing is preloaded.
                    val settings = PPPSettings(
                        showLayer = true,
                        url = usecase.contentUrl,
                        forceMode = false,
                        forcePermissionLayer = "leadgen",
                        closeButtonDelay = usecase.closeButtonDelay
                    )
                    showDialog(PPPDialogInfoWrapper(settings, account.id, account.uuid, usecase))
                }
                is Usecase.Appstart -> {
                    // With no account on the device there is nothing to check.
                    val account = currentAccount() ?: return@launch
                    val settings = try {
                        permissionPlayOutHelper.loadSettings(account.uuid, userAgentId, usecase)
                    } catch (e: IOException) {
                        Timber.w(e, "Play-out settings could not be loaded")
                        return@launch
                    }
                    if (!settings.showLayer) return@launch
                    if (settings.forceMode) {
                        // Progress and hide are always sent as a pair, even when preloading fails,
                        // so the progress never stays on screen.
                        withContext(Dispatchers.Main) { _showProgressEvent.value = Event(Unit) }
                        val loaded = permissionPlayOutHelper.preloadLayer(settings)
                        withContext(Dispatchers.Main) { _hideProgressEvent.value = Event(Unit) }
                        // A forced layer whose page did not load is not shown at all.
                        if (!loaded) return@launch
                    }
                    showDialog(PPPDialogInfoWrapper(settings, account.id, account.uuid, usecase))
                }
            }
        }
    }

    /**
     * Events are set on the main thread, one after the other, so the fragment handles each (and
     * commits its fragment change) before the next one arrives.
     */
    private suspend fun showDialog(dialogInfo: PPPDialogInfoWrapper) = withContext(Dispatchers.Main) {
        _showPPPDialogEvent.value = Event(dialogInfo)
    }

    /** The account last used, else the first account on the device. */
    private fun currentAccount(): Account? =
        preferences.getAccount(preferences.getLastUsedAccountId(-333L)) ?: preferences.accounts.firstOrNull()
}
