/*
 * Builds the permission play-out logic view model for a ViewModelProvider and passes on the
 * helper, preferences and background dispatcher it was given.
 */
package com.meltarix.portal.ui.permissionPlayOut

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.meltarix.portal.account.Preferences

import kotlinx.coroutines.CoroutineDispatcher

class PermissionPlayOutLogicViewModelFactory(
    private val permissionPlayOutHelper: PermissionPlayOutHelper,
    private val preferences: Preferences,
    private val backgroundDispatcher: CoroutineDispatcher
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom accepts the view model class itself or a supertype such as ViewModel.
        // Any other class is rejected before the unchecked cast.
        if (!modelClass.isAssignableFrom(PermissionPlayOutLogicViewModel::class.java)) {
            throw IllegalArgumentException("Only PermissionPlayOutLogicViewModel can be created by this factory")
        }
        return PermissionPlayOutLogicViewModel(permissionPlayOutHelper, preferences, backgroundDispatcher) as T
    }
}
