/*
 * Creates SmartInboxHeaderViewModel instances for a ViewModelProvider. Each instance receives the
 * permission store, preferences, feature manager, background dispatcher and tracker that this
 * factory was built with.
 */
package com.meltarix.portal.smartinbox.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.meltarix.portal.account.Preferences
import com.meltarix.portal.android.mail.tracking.MailModuleTracker
import com.meltarix.portal.featuretoggle.FeatureManager
import com.meltarix.portal.ui.smartinbox.SmartInboxPermissionStore

import dagger.Reusable

import kotlinx.coroutines.CoroutineDispatcher

@Reusable
class SmartInboxHeaderViewModelFactory(
    private val smartInboxPermissionStore: SmartInboxPermissionStore,
    private val preferences: Preferences,
    private val featureManager: FeatureManager,
    private val backgroundDispatcher: CoroutineDispatcher,
    private val tracker: MailModuleTracker
) : ViewModelProvider.Factory {

    /**
     * The cast cannot fail because the class check guarantees T is assignable from
     * SmartInboxHeaderViewModel.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom accepts SmartInboxHeaderViewModel or any of its supertypes, such as
        // ViewModel itself. Any other class fails here with IllegalArgumentException.
        if (!modelClass.isAssignableFrom(SmartInboxHeaderViewModel::class.java)) {
            throw IllegalArgumentException("Only SmartInboxHeaderViewModel can be created by this factory")
        }
        // Every call builds a new instance, and all instances share the same injected
        // dependencies.
        return SmartInboxHeaderViewModel(
            smartInboxPermissionStore,
            preferences,
            featureManager,
            backgroundDispatcher,
            tracker
        ) as T
    }
}
