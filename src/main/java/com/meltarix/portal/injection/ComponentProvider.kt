package com.meltarix.portal.injection

/**
 * Holds the one ApplicationComponent that MailApplication builds at start, for code that the
 * component does not create itself (activities, fragments, Java helpers).
 */
object ComponentProvider {
    private lateinit var component: ApplicationComponent

    @JvmStatic
    fun init(applicationComponent: ApplicationComponent) {
        component = applicationComponent
    }

    @JvmStatic
    fun getApplicationComponent(): ApplicationComponent = component
}
