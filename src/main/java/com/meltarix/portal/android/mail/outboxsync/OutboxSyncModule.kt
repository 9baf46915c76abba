package com.meltarix.portal.android.mail.outboxsync

import android.content.Context

import com.meltarix.portal.core.MailOutboxSyncModuleAdapter

/**
 * Entry point of the outbox sync module: init keeps what the app hands over.
 */
object OutboxSyncModule {

    lateinit var context: Context
        private set
    lateinit var adapter: MailOutboxSyncModuleAdapter
        private set

    fun init(context: Context, adapter: MailOutboxSyncModuleAdapter) {
        // The application context is kept, so no activity is held. Calling init again replaces
        // both values.
        this.context = context.applicationContext
        this.adapter = adapter
    }
}
