/*
 * Decides when to show the permission play-out layer and its blocking progress screen by asking
 * PermissionPlayOutLogicViewModel for checks and reacting to its three events. onResume and
 * accountChanged ask for an Appstart check, but only for a PPPContainer.Host with no dialog
 * already attached. onPppTriggerClicked removes any open dialog and asks for a check for the given
 * usecase. The answers arrive as events that add PermissionPlayOutDialogFragment, or add or remove
 * PermissionPlayOutProgressFragment, in host.containerId through parentFragmentManager. Injection
 * and viewModel setup in onCreate must finish before any of these paths run.
 */
package com.meltarix.portal.ui.permissionPlayOut

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.meltarix.portal.android.mail.tracking.Tracker
import com.meltarix.portal.android.mail.tracking.helper.UserAgentIdProvider
import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.tracking.MailTrackerSections
import com.meltarix.portal.ui.permissionPlayOut.Usecase.Appstart
import com.meltarix.portal.ui.permissionPlayOut.Usecase.LeadgenAd
import com.meltarix.portal.util.viewmodel.observeEvent

import javax.inject.Inject

import timber.log.Timber

class PermissionPlayOutLogicFragment : Fragment() {

    /**
     * This is read from arguments on every access. It throws if the arguments lack the parcelable
     * or hold another type, because the safe cast then yields null.
     */
    private val host: PPPContainer get() = (arguments?.getParcelable("host") as? PPPContainer?)
        ?: throw Exception("unknown host")

    private lateinit var viewModel: PermissionPlayOutLogicViewModel

    @Inject
    lateinit var viewModelFactory: PermissionPlayOutLogicViewModelFactory

    @Inject
    lateinit var tracker: Tracker

    /**
     * lazy delays requireContext() until first use, after attachment; reading it before then would
     * throw.
     */
    private val userAgentIdProvider: UserAgentIdProvider by lazy { UserAgentIdProvider(requireContext()) }

    companion object {
        const val TAG = "PermissionPlayOutLogicFragment"

        @JvmStatic
        fun newInstance(host: PPPContainer) = PermissionPlayOutLogicFragment().apply {
            arguments = Bundle().apply {
                putParcelable("host", host)
            }
            // Keeps this instance, and its viewModel field, across configuration changes instead
            // of recreating it.
            retainInstance = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This must run before the next line, because viewModelFactory is lateinit and reading it
        // uninitialised throws.
        ComponentProvider.getApplicationComponent().inject(this)

        viewModel = ViewModelProvider(this, viewModelFactory)[PermissionPlayOutLogicViewModel::class.java]

        // Null payloads are ignored, so only a real wrapper opens the dialog.
        viewModel.showPPPDialogEvent.observeEvent(this) { dialogInfoWrapper ->
            dialogInfoWrapper?.let {
                initPermissionPlayOutWebView(it)
            }
        }

        viewModel.showProgressEvent.observeEvent(this) {
            if (it != null) {
                Timber.d("showProgressEvent triggered")
                showPPPForceModeBlockingProgress()
            }
        }

        viewModel.hideProgressEvent.observeEvent(this) {
            if (it != null) {
                Timber.d("hideProgressEvent triggered")
                hidePPPForceModeBlockingProgress()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume; the tag check in checkIfShouldShowPPPDialogFragment stops a
        // second dialog from stacking.
        checkIfShouldShowPPPDialogFragment(
            Appstart
        )
    }

    fun accountChanged() {
        checkIfShouldShowPPPDialogFragment(Appstart)
    }

    fun onPppTriggerClicked(usecase: Usecase) {
        (parentFragmentManager.findFragmentByTag(PermissionPlayOutDialogFragment.TAG) as? PermissionPlayOutDialogFragment)?.removeFromFragmentManager(true)
        // Unlike the Appstart path, which keeps the default, this call passes true as the third
        // argument.
        viewModel.checkPermissionPlayOut(usecase, userAgentIdProvider.getUserAgentId(), true)
    }

    private fun checkIfShouldShowPPPDialogFragment(usecase: Appstart) {
        // Other host variants get checks only from onPppTriggerClicked.
        if(host !is PPPContainer.Host){
            Timber.d("avoided initialization of appstarted-ppp-layer for ppp host: $host")
            return
        }

        if (parentFragmentManager.findFragmentByTag(PermissionPlayOutDialogFragment.TAG) == null) {
            viewModel.checkPermissionPlayOut(usecase, userAgentIdProvider.getUserAgentId())
        }
    }

    private fun showPPPForceModeBlockingProgress() {
        // commit() throws once state is saved, so nothing is added when the fragment is detached
        // or the activity is finishing.
        if (isAdded && activity?.isFinishing == false) {
            val fragment = parentFragmentManager.findFragmentByTag(PermissionPlayOutProgressFragment.TAG)
            // The tag lookup keeps at most one progress fragment in the container.
            if (fragment == null) {
                Timber.d("Show PermissionPlayOutProgressFragment")
                parentFragmentManager.beginTransaction()
                    .add(host.containerId, PermissionPlayOutProgressFragment.newInstance(), PermissionPlayOutProgressFragment.TAG)
                    .commit()
            }
        }
    }

    private fun hidePPPForceModeBlockingProgress() {
        if (isAdded) {
            val fragment = parentFragmentManager.findFragmentByTag(PermissionPlayOutProgressFragment.TAG)
            if (activity?.isFinishing == false && fragment != null) {
                Timber.d("Hide PermissionPlayOutProgressFragment")
                parentFragmentManager.beginTransaction()
                    .remove(fragment)
                    .commitAllowingStateLoss()
            }
        }
    }

    private fun initPermissionPlayOutWebView(pppDialogInfoWrapper: PPPDialogInfoWrapper) {
        Timber.d("showPPPDialogEvent triggered: %s", pppDialogInfoWrapper)
        // A LeadgenAd usecase skips the existing-dialog check, so it adds a dialog even when one
        // is attached. Every other usecase adds one only when none is present.
        val shouldOpenTriggeredDialog = pppDialogInfoWrapper.usecase is LeadgenAd
        // show permissionPlayOut fragment
        if (isAdded && activity?.isFinishing == false && (shouldOpenTriggeredDialog || parentFragmentManager.findFragmentByTag(
                PermissionPlayOutDialogFragment.TAG
            ) == null)
        ) {
            Timber.d("init WebView with settings: %s", pppDialogInfoWrapper.pppSettings)
            // The dialog goes onto the back stack under its tag, so a back press pops it.
            parentFragmentManager.beginTransaction()
                .addToBackStack(PermissionPlayOutDialogFragment.TAG)
                .add(
                    host.containerId, PermissionPlayOutDialogFragment.newInstance(
                        pppDialogInfoWrapper.pppSettings,
                        pppDialogInfoWrapper.accountId,
                        pppDialogInfoWrapper.accountUuid,
                        pppDialogInfoWrapper.usecase
                    ), PermissionPlayOutDialogFragment.TAG
                ).commit()
        } else {
            // When the dialog cannot be added, the container state is reported instead.
            trackContainerState(pppDialogInfoWrapper)
        }
    }

    private fun trackContainerState(pppDialogInfoWrapper: PPPDialogInfoWrapper) {
        // The three booleans are joined with no separator. For example: added, not finishing and a
        // dialog present give "truefalsefalse". A null activity prints "null" in the middle slot.
        tracker.callTracker(
            pppDialogInfoWrapper.accountId,
            MailTrackerSections.PPP_LAYER_CONTAINER_STATE,
            "errtype=" +
                "${isAdded}" +
                "${activity?.isFinishing}" +
                "${parentFragmentManager.findFragmentByTag(PermissionPlayOutDialogFragment.TAG) == null}" +
                "&permtype=${pppDialogInfoWrapper.pppSettings.forcePermissionLayer}&permmode=forced"
        )
    }
}
