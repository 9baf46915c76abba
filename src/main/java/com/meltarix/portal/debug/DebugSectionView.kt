package com.meltarix.portal.debug

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

/**
 * The view of one debug drawer section: its title.
 */
internal fun createDebugSectionView(inflater: LayoutInflater, parent: ViewGroup, title: String): TextView =
    TextView(inflater.context).apply {
        text = title
        val padding = (16 * parent.resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
    }
