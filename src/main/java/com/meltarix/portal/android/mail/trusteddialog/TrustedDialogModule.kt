package com.meltarix.portal.android.mail.trusteddialog

import android.content.Context

/**
 * Entry of the trusted dialog module: keeps the application context and the app's adapter that
 * GradleModuleInitializer hands over once at start.
 */
object TrustedDialogModule {
    lateinit var context: Context
        private set
    lateinit var adapter: TrustedDialogModuleAdapter
        private set

    @JvmStatic
    fun init(context: Context, adapter: TrustedDialogModuleAdapter) {
        // Only the application context is kept, so this long-lived object holds no activity.
        this.context = context.applicationContext
        this.adapter = adapter
    }
}
