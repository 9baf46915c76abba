package com.meltarix.portal.android.mail.draftsync

import android.content.Context

import com.meltarix.portal.core.MailDraftSyncModuleAdapter

/**
 * Entry point of the draft sync module: init keeps what the app hands over.
 */
object DraftSyncModule {

    lateinit var context: Context
        private set
    lateinit var adapter: MailDraftSyncModuleAdapter
        private set

    fun init(context: Context, adapter: MailDraftSyncModuleAdapter) {
        // Keeps the application context, so a passed Activity is not held for the app's lifetime.
        this.context = context.applicationContext
        this.adapter = adapter
    }
}
