package com.meltarix.portal

import android.app.Application

import com.meltarix.portal.injection.ApplicationComponent
import com.meltarix.portal.injection.ComponentProvider

/**
 * The app's Application: builds the application component and hands each feature module what it
 * needs, once, before any screen starts.
 */
class MailApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // The component is registered before the module initializer runs, so the initializer can
        // reach it through ComponentProvider.
        val component = ApplicationComponent(this)
        ComponentProvider.init(component)
        component.gradleModuleInitializer.initialize()
    }

    /**
     * The device's advertising id. Stand-in for the ad service's id lookup (not the real
     * service): the app asks no ad service, so there is none.
     */
    fun getAdvertisingId(): String? = null

    companion object {
        /**
         * Reads the current setting on every call. It needs onCreate to have registered the
         * component first.
         */
        @JvmStatic
        fun isScreenshotsEnabled(): Boolean =
            ComponentProvider.getApplicationComponent().generalSettings.isScreenshotsEnabled
    }
}
