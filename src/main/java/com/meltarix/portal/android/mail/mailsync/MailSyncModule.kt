package com.meltarix.portal.android.mail.mailsync

import android.content.Context

/**
 * The mail sync module: the host app hands it its context and its [MailSyncModuleAdapter] once at
 * start, and the module's code reaches the app through them.
 */
object MailSyncModule {

    /**
     * Reading this before init throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
        private set

    lateinit var adapter: MailSyncModuleAdapter
        private set

    @JvmStatic
    fun init(context: Context, adapter: MailSyncModuleAdapter) {
        // Only the application context is kept, so this singleton never holds an Activity past its
        // life.
        this.context = context.applicationContext
        this.adapter = adapter
    }
}
