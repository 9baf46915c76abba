package com.meltarix.portal.debug

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import io.palaima.debugdrawer.base.DebugModuleAdapter

/**
 * The "One Inbox" section of the settings screen's debug drawer.
 */
class OneInboxModule : DebugModuleAdapter() {
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup): View =
        createDebugSectionView(inflater, parent, "One Inbox")
}
