/*
 * Supplies MainFragmentViewModelFactory objects to Dagger. It holds one Provider for each of the
 * four constructor dependencies. get resolves all four and builds a new factory on each call.
 * create wraps providers into this Factory, and newInstance calls the constructor directly with
 * values the caller already has.
 */
package com.meltarix.portal.ui.main;

import com.meltarix.portal.account.Preferences;
import com.meltarix.portal.featuretoggle.FeatureManager;
import com.meltarix.portal.helper.FolderHelperWrapper;
import com.meltarix.portal.navigationDrawer.NavigationDrawerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MainFragmentViewModelFactory_Factory implements Factory<MainFragmentViewModelFactory> {
  private final Provider<Preferences> preferencesProvider;

  private final Provider<FolderHelperWrapper> folderHelperWrapperProvider;

  private final Provider<FeatureManager> featureManagerProvider;

  private final Provider<NavigationDrawerManager> navigationDrawerManagerProvider;

  public MainFragmentViewModelFactory_Factory(Provider<Preferences> preferencesProvider,
      Provider<FolderHelperWrapper> folderHelperWrapperProvider,
      Provider<FeatureManager> featureManagerProvider,
      Provider<NavigationDrawerManager> navigationDrawerManagerProvider) {
    this.preferencesProvider = preferencesProvider;
    this.folderHelperWrapperProvider = folderHelperWrapperProvider;
    this.featureManagerProvider = featureManagerProvider;
    this.navigationDrawerManagerProvider = navigationDrawerManagerProvider;
  }

  @Override
  public MainFragmentViewModelFactory get() {
    // Every call builds a fresh MainFragmentViewModelFactory. Whether the four dependencies are
    // shared between calls depends on each provider's scope. Providers are read in constructor
    // parameter order: preferences, folder helper, feature manager, navigation drawer manager.
    return newInstance(preferencesProvider.get(), folderHelperWrapperProvider.get(), featureManagerProvider.get(), navigationDrawerManagerProvider.get());
  }

  public static MainFragmentViewModelFactory_Factory create(
      Provider<Preferences> preferencesProvider,
      Provider<FolderHelperWrapper> folderHelperWrapperProvider,
      Provider<FeatureManager> featureManagerProvider,
      Provider<NavigationDrawerManager> navigationDrawerManagerProvider) {
    return new MainFragmentViewModelFactory_Factory(preferencesProvider, folderHelperWrapperProvider, featureManagerProvider, navigationDrawerManagerProvider);
  }

  /**
   * Skips the providers entirely. The argument order must match the MainFragmentViewModelFactory
   * constructor, because each parameter has a distinct type and a mismatch would not compile.
   */
  public static MainFragmentViewModelFactory newInstance(Preferences preferences,
      FolderHelperWrapper folderHelperWrapper, FeatureManager featureManager,
      NavigationDrawerManager navigationDrawerManager) {
    return new MainFragmentViewModelFactory(preferences, folderHelperWrapper, featureManager, navigationDrawerManager);
  }
}
