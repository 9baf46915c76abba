/*
 * Builds the security verification view model from dependencies that are injected once into the
 * constructor. Each call to create returns a new SecurityVerificationViewModel. create ignores
 * modelClass, so a request for any other class still gets this view model. The failure then shows
 * up where the caller uses the result, not inside create.
 */
package com.meltarix.portal.android.securityverification.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.meltarix.portal.android.mail.account.manager.AccountManager
import com.meltarix.portal.android.mail.tracking.Tracker
import com.meltarix.portal.android.securityverification.SecurityVerificationModuleAdapter
import com.meltarix.portal.android.securityverification.notification.SecurityNotificationManager
import com.meltarix.portal.android.securityverification.unverifiedlogin.UnverifiedLoginUseCase
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher

class SecurityVerificationViewModelFactory @Inject constructor(
    private val moduleAdapter: SecurityVerificationModuleAdapter,
    private val accountManager: AccountManager,
    private val tracker: Tracker,
    private val securityNotificationManager: SecurityNotificationManager,
    private val confirmationProcessMetadataResponseProcessor: ConfirmationProcessMetadataResponseProcessor,
    private val unverifiedLoginUseCase: UnverifiedLoginUseCase,
    private val dispatcher: CoroutineDispatcher,
) : ViewModelProvider.Factory {

    /**
     * T is erased at runtime, so this cast is unchecked and holds only when modelClass is
     * SecurityVerificationViewModel.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return SecurityVerificationViewModel(
            moduleAdapter = moduleAdapter,
            accountManager = accountManager,
            tracker = tracker,
            securityNotificationManager = securityNotificationManager,
            confirmationProcessMetadataResponseProcessor = confirmationProcessMetadataResponseProcessor,
            unverifiedLoginUseCase = unverifiedLoginUseCase,
            dispatcher = dispatcher,
        ) as T
    }
}
