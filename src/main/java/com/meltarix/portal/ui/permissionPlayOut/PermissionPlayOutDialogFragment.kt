/*
 * Shows the play-out web page as a fragment layer over the host. All of its configuration travels
 * in the arguments bundle that newInstance builds. The getters read that bundle on every access
 * and need the arguments to be set. onViewCreated loads the settings' URL with JavaScript enabled
 * and schedules the close button. A click on the button pops the back stack entry named TAG, so
 * the pop removes the layer only if it was added under that back stack name.
 */
package com.meltarix.portal.ui.permissionPlayOut

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button

import androidx.core.os.BundleCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import de.web.mobile.android.mail.R

/**
 * The permission play-out layer: shows the play-out page over the host's screen. Its close button
 * appears after the settings' delay; a forced layer has none.
 */
class PermissionPlayOutDialogFragment : Fragment() {

    /**
     * When the argument is missing or has another type, BundleCompat returns null and the !!
     * throws a NullPointerException when the property is read.
     */
    val pppSettings: PPPSettings
        get() = BundleCompat.getSerializable(requireArguments(), ARG_SETTINGS, PPPSettings::class.java)!!
    val accountId: Long get() = requireArguments().getLong(ARG_ACCOUNT_ID)
    val accountUuid: String get() = requireArguments().getString(ARG_ACCOUNT_UUID)!!
    val usecase: Usecase
        get() = BundleCompat.getSerializable(requireArguments(), ARG_USECASE, Usecase::class.java)!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.permission_play_out_dialog_fragment, container, false)

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val settings = pppSettings
        ViewCompat.requireViewById<WebView>(view, R.id.permission_play_out_webview).apply {
            this.settings.javaScriptEnabled = true
            loadUrl(settings.url)
        }
        val closeButton = ViewCompat.requireViewById<Button>(view, R.id.permission_play_out_close)
        // The listener is set even when the button stays hidden. An inclusive pop removes the TAG
        // entry and every entry above it.
        closeButton.setOnClickListener { removeFromFragmentManager(true) }
        // With forceMode the delayed post is skipped, so this code never shows the button.
        // Otherwise, for example, a closeButtonDelay of 3000 makes it visible three seconds after
        // the view was created.
        if (!settings.forceMode) {
            closeButton.postDelayed({ closeButton.visibility = View.VISIBLE }, settings.closeButtonDelay)
        }
    }

    /**
     * Removes the layer: through the back stack entry it was added with when [popBackStack], else
     * by a plain remove.
     */
    fun removeFromFragmentManager(popBackStack: Boolean) {
        // Returns when the fragment is not attached, because parentFragmentManager throws in that
        // state.
        if (!isAdded) return
        if (popBackStack) {
            parentFragmentManager.popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } else {
            // commitAllowingStateLoss lets the removal run even after the host has saved its
            // state. The removal can then be lost when that state is restored.
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        }
    }

    companion object {
        /**
         * Also serves as the back stack name that removeFromFragmentManager pops.
         */
        const val TAG = "PermissionPlayOutDialogFragment"
        private const val ARG_SETTINGS = "settings"
        private const val ARG_ACCOUNT_ID = "accountId"
        private const val ARG_ACCOUNT_UUID = "accountUuid"
        private const val ARG_USECASE = "usecase"

        @JvmStatic
        fun newInstance(pppSettings: PPPSettings, accountId: Long, accountUuid: String, usecase: Usecase) =
            PermissionPlayOutDialogFragment().apply {
                // Settings and usecase are stored as Serializable under the same keys that the
                // getters read back with BundleCompat.
                arguments = Bundle().apply {
                    putSerializable(ARG_SETTINGS, pppSettings)
                    putLong(ARG_ACCOUNT_ID, accountId)
                    putString(ARG_ACCOUNT_UUID, accountUuid)
                    putSerializable(ARG_USECASE, usecase)
                }
            }
    }
}
