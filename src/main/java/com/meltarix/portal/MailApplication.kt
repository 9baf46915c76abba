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
        val component = ApplicationComponent(this)
        ComponentProvider.init(component)
        component.gradleModuleInitializer.initialize()
    }

    companion object {
        @JvmStatic
        fun isScreenshotsEnabled(): Boolean =
            ComponentProvider.getApplicationComponent().generalSettings.isScreenshotsEnabled
    }
}
