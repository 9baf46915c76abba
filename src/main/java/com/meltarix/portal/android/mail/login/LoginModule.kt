package com.meltarix.portal.android.mail.login

import android.content.Context

/**
 * Entry of the login module: keeps the application context and the app's adapter that
 * GradleModuleInitializer hands over once at start.
 */
object LoginModule {
    lateinit var context: Context
        private set
    lateinit var adapter: LoginModuleAdapter
        private set

    @JvmStatic
    fun init(context: Context, adapter: LoginModuleAdapter) {
        // Stores the application context; properties read before init throw.
        this.context = context.applicationContext
        this.adapter = adapter
    }
}
