/*
 * init stores what the app hands over. getComponent builds a SecurityVerificationComponent from
 * those values and caches it. The component creates its helpers lazily, and inject gives them,
 * together with the account manager and tracker from the application component, to a view model
 * factory that it sets on the activity.
 */
package com.meltarix.portal.android.securityverification

import android.content.Context

import com.meltarix.portal.android.securityverification.notification.SecurityNotificationManager
import com.meltarix.portal.android.securityverification.ui.ConfirmationProcessMetadataResponseProcessor
import com.meltarix.portal.android.securityverification.ui.SecurityVerificationActivity
import com.meltarix.portal.android.securityverification.ui.SecurityVerificationViewModelFactory
import com.meltarix.portal.android.securityverification.unverifiedlogin.UnverifiedLoginUseCase
import com.meltarix.portal.injection.ComponentProvider

import kotlinx.coroutines.CoroutineDispatcher

/**
 * Entry point of the security verification module: init keeps what the app hands over, and
 * getComponent gives the object graph that injects the module's screen.
 */
object SecurityVerificationModule {

    lateinit var context: Context
        private set
    lateinit var adapter: SecurityVerificationModuleAdapter
        private set
    lateinit var dispatcher: CoroutineDispatcher
        private set

    /**
     * Null until the first getComponent call, and again after each init.
     */
    private var component: SecurityVerificationComponent? = null

    fun init(context: Context, adapter: SecurityVerificationModuleAdapter, dispatcher: CoroutineDispatcher) {
        this.context = context.applicationContext
        this.adapter = adapter
        this.dispatcher = dispatcher
        // Without this reset, a component built with the previous context and adapter would keep
        // being returned.
        component = null
    }

    /**
     * Reads context and adapter, so calling it before init throws on the unset lateinit fields.
     */
    fun getComponent(): SecurityVerificationComponent =
        component ?: SecurityVerificationComponent(context, adapter).also { component = it }
}

/**
 * The module's objects, each made once.
 */
class SecurityVerificationComponent internal constructor(
    private val context: Context,
    private val adapter: SecurityVerificationModuleAdapter,
) {
    /**
     * Built on first access and then shared by every later inject of this component.
     */
    val securityNotificationManager: SecurityNotificationManager by lazy { SecurityNotificationManager(context) }

    val confirmationProcessMetadataResponseProcessor: ConfirmationProcessMetadataResponseProcessor by lazy {
        ConfirmationProcessMetadataResponseProcessor(context)
    }

    val unverifiedLoginUseCase: UnverifiedLoginUseCase by lazy { UnverifiedLoginUseCase(adapter) }

    /**
     * Each call makes a new factory but reuses this component's helpers, and reads the dispatcher
     * from the module at call time.
     */
    fun inject(activity: SecurityVerificationActivity) {
        val applicationComponent = ComponentProvider.getApplicationComponent()
        activity.viewModelFactory = SecurityVerificationViewModelFactory(
            moduleAdapter = adapter,
            accountManager = applicationComponent.accountManager,
            tracker = applicationComponent.tracker,
            securityNotificationManager = securityNotificationManager,
            confirmationProcessMetadataResponseProcessor = confirmationProcessMetadataResponseProcessor,
            unverifiedLoginUseCase = unverifiedLoginUseCase,
            dispatcher = SecurityVerificationModule.dispatcher,
        )
    }
}
