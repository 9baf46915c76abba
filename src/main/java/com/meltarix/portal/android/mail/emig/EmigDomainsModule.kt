package com.meltarix.portal.android.mail.emig

import android.content.Context

import okhttp3.OkHttpClient

/**
 * Entry point of the e-mail-made-in-Germany domains module: init keeps what the app hands over.
 */
object EmigDomainsModule {

    lateinit var context: Context
        private set
    lateinit var okHttpClient: OkHttpClient
        private set

    fun init(context: Context, okHttpClient: OkHttpClient) {
        // Only the application context is stored, never the Context passed in.
        this.context = context.applicationContext
        this.okHttpClient = okHttpClient
    }
}
