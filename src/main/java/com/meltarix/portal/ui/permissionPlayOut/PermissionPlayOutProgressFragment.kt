/*
 * Shows the blocking progress layout that PermissionPlayOutLogicFragment adds to the host
 * container on a show-progress event and removes on a hide-progress event. It does nothing besides
 * injecting its dependency and inflating the layout.
 */
package com.meltarix.portal.ui.permissionPlayOut

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.meltarix.portal.injection.ComponentProvider

import de.web.mobile.android.mail.R

import javax.inject.Inject

internal class PermissionPlayOutProgressFragment : Fragment() {

    @Inject internal lateinit var permissionPlayOutHelper: PermissionPlayOutHelper

    companion object {
        const val TAG = "PermissionPlayOutProgressFragment"

        @JvmStatic
        fun newInstance() = PermissionPlayOutProgressFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Injection happens in onCreate, before the view is created.
        ComponentProvider.getApplicationComponent().inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_permission_play_out_progress_dialog, container, false)
    }

}
