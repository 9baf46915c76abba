package com.meltarix.portal.android.mail.trackandtrace

import android.content.Context

import com.meltarix.portal.trackandtrace.TrackAndTraceAdapter

/**
 * Entry point of the track and trace module: init keeps what the app hands over.
 */
object TrackAndTraceModule {

    lateinit var context: Context
        private set
    lateinit var adapter: TrackAndTraceAdapter
        private set

    fun init(context: Context, adapter: TrackAndTraceAdapter) {
        // The application context is kept, so no activity is held. Calling init again replaces
        // both values.
        this.context = context.applicationContext
        this.adapter = adapter
    }
}
