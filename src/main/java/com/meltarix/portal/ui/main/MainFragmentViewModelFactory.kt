/*
 * Creates MainFragmentViewModel for ViewModelProvider from the four collaborators it holds,
 * supplying Dispatchers.IO as the background dispatcher.
 */
package com.meltarix.portal.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.meltarix.portal.account.Preferences
import com.meltarix.portal.featuretoggle.FeatureManager
import com.meltarix.portal.helper.FolderHelperWrapper
import com.meltarix.portal.navigationDrawer.NavigationDrawerManager

import kotlinx.coroutines.Dispatchers

class MainFragmentViewModelFactory(
    private val preferences: Preferences,
    private val folderHelperWrapper: FolderHelperWrapper,
    private val featureManager: FeatureManager,
    private val navigationDrawerManager: NavigationDrawerManager
) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is never checked, so this factory should only be asked for
        // MainFragmentViewModel; any other type fails the cast where the result is used.
        @Suppress("UNCHECKED_CAST")
        return MainFragmentViewModel(
            preferences, folderHelperWrapper, Dispatchers.IO, featureManager, navigationDrawerManager
        ) as T
    }
}
