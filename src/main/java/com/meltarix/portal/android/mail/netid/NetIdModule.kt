package com.meltarix.portal.android.mail.netid

import android.content.Context

import com.meltarix.portal.gradlemoduleadapter.NetIdModuleAdapterImpl

import okhttp3.OkHttpClient

/**
 * Entry point of the NetID module: init keeps what the app hands over.
 */
object NetIdModule {

    /**
     * Reading any of these properties before init throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
        private set
    lateinit var okHttpClient: OkHttpClient
        private set
    lateinit var adapter: NetIdModuleAdapterImpl
        private set

    fun init(context: Context, okHttpClient: OkHttpClient, adapter: NetIdModuleAdapterImpl) {
        // Only the application context is kept, so no activity is held by this object.
        this.context = context.applicationContext
        this.okHttpClient = okHttpClient
        this.adapter = adapter
    }
}
