package com.meltarix.portal.debug

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import io.palaima.debugdrawer.base.DebugModuleAdapter

/**
 * The "Newsletter" section of the settings screen's debug drawer.
 */
class NewsletterModule : DebugModuleAdapter() {
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup): View =
        createDebugSectionView(inflater, parent, "Newsletter")
}
