package com.meltarix.portal.android.mail.compose

import android.content.Context

import com.meltarix.portal.core.MailComposeModulePlugin
import com.meltarix.portal.trackingcrashes.TrackingCrashesAdapterImpl

import okhttp3.OkHttpClient

/**
 * Entry point of the compose module: init keeps what the app hands over. The module's screens are
 * not part of this app.
 */
object ComposeModule {

    /**
     * Reading any of these before init throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
        private set
    lateinit var plugin: MailComposeModulePlugin
        private set
    lateinit var trackingCrashesAdapter: TrackingCrashesAdapterImpl
        private set
    lateinit var okHttpClient: OkHttpClient
        private set

    fun init(context: Context, plugin: MailComposeModulePlugin, trackingCrashesAdapter: TrackingCrashesAdapterImpl, okHttpClient: OkHttpClient) {
        // The application context is kept, so an Activity passed to init is not held by this
        // singleton.
        this.context = context.applicationContext
        this.plugin = plugin
        this.trackingCrashesAdapter = trackingCrashesAdapter
        this.okHttpClient = okHttpClient
    }
}
