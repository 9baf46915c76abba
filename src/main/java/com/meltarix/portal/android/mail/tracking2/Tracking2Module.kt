package com.meltarix.portal.android.mail.tracking2

import android.content.Context

import com.meltarix.portal.tracking2.Tracking2Adapter

/**
 * The second tracking module: keeps the context and the app's adapter it is handed at start.
 */
object Tracking2Module {
    /**
     * Reading either property before init throws. A second init replaces both.
     */
    lateinit var context: Context
        private set
    lateinit var adapter: Tracking2Adapter
        private set

    @JvmStatic
    fun init(context: Context, adapter: Tracking2Adapter) {
        this.context = context
        this.adapter = adapter
    }
}
