/*
 * Holds the authentication module's dependencies in one process-wide object. init stores them and
 * builds the NetworkCommunicatorProvider from the context, the adapter, the redirecting
 * OkHttpClient and the two listeners. Every property is lateinit, so init must run before any
 * read, or the read throws UninitializedPropertyAccessException.
 */
package com.meltarix.portal.authentication

import android.content.Context

import com.meltarix.portal.account.Preferences
import com.meltarix.portal.authentication.network.NetworkCommunicatorProvider
import com.meltarix.portal.gradlemoduleadapter.AuthenticationModuleAdapterImpl

import dagger.Lazy

import okhttp3.OkHttpClient

/**
 * The authentication module: keeps what it is handed at start and gives the app the
 * [NetworkCommunicatorProvider] built from it.
 */
object AuthenticationModule {
    /**
     * Private setters leave init as the only way to assign these fields.
     */
    lateinit var context: Context
        private set
    lateinit var adapter: AuthenticationModuleAdapterImpl
        private set
    lateinit var okHttpClient: OkHttpClient
        private set
    lateinit var nonRedirectOkHttpClient: OkHttpClient
        private set
    lateinit var preferences: Preferences
        private set
    lateinit var networkCommunicatorProvider: NetworkCommunicatorProvider
        private set

    /**
     * Java callers can call AuthenticationModule.init directly.
     */
    @JvmStatic
    fun init(
        context: Context,
        adapter: AuthenticationModuleAdapterImpl,
        okHttpClient: OkHttpClient,
        nonRedirectOkHttpClient: OkHttpClient,
        preferences: Preferences,
        mobileContextListener: Lazy<NetworkCommunicatorProvider.MobileContextListener>,
        logoutListener: NetworkCommunicatorProvider.LogoutListener,
    ) {
        this.context = context
        this.adapter = adapter
        this.okHttpClient = okHttpClient
        this.nonRedirectOkHttpClient = nonRedirectOkHttpClient
        this.preferences = preferences
        // Built after the fields with okHttpClient, not nonRedirectOkHttpClient. A second init
        // replaces every field and the provider, while holders of the old provider keep it.
        networkCommunicatorProvider =
            NetworkCommunicatorProvider(context, adapter, okHttpClient, mobileContextListener, logoutListener)
    }
}
