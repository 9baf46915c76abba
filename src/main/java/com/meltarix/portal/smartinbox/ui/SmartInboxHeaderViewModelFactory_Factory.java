/*
 * Constructs a SmartInboxHeaderViewModelFactory from five providers: permission store,
 * preferences, feature manager, background coroutine dispatcher and mail module tracker. get()
 * resolves all five eagerly and passes them to newInstance(), which is the only place that calls
 * the constructor, so a change to the constructor's parameters needs matching changes in
 * newInstance, get() and create(). create() just stores the providers in a new factory; no built
 * instance is kept, so each get() returns a new object.
 */
package com.meltarix.portal.smartinbox.ui;

import com.meltarix.portal.account.Preferences;
import com.meltarix.portal.android.mail.tracking.MailModuleTracker;
import com.meltarix.portal.featuretoggle.FeatureManager;
import com.meltarix.portal.ui.smartinbox.SmartInboxPermissionStore;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class SmartInboxHeaderViewModelFactory_Factory implements Factory<SmartInboxHeaderViewModelFactory> {
  private final Provider<SmartInboxPermissionStore> smartInboxPermissionStoreProvider;

  private final Provider<Preferences> preferencesProvider;

  private final Provider<FeatureManager> featureManagerProvider;

  private final Provider<CoroutineDispatcher> backgroundDispatcherProvider;

  private final Provider<MailModuleTracker> trackerProvider;

  public SmartInboxHeaderViewModelFactory_Factory(
      Provider<SmartInboxPermissionStore> smartInboxPermissionStoreProvider,
      Provider<Preferences> preferencesProvider, Provider<FeatureManager> featureManagerProvider,
      Provider<CoroutineDispatcher> backgroundDispatcherProvider,
      Provider<MailModuleTracker> trackerProvider) {
    this.smartInboxPermissionStoreProvider = smartInboxPermissionStoreProvider;
    this.preferencesProvider = preferencesProvider;
    this.featureManagerProvider = featureManagerProvider;
    this.backgroundDispatcherProvider = backgroundDispatcherProvider;
    this.trackerProvider = trackerProvider;
  }

  /**
   * Unlike the mail settings factory, nothing is wrapped in a Lazy: every dependency is obtained
   * before the constructor runs, and a provider that throws stops construction.
   */
  @Override
  public SmartInboxHeaderViewModelFactory get() {
    return newInstance(smartInboxPermissionStoreProvider.get(), preferencesProvider.get(), featureManagerProvider.get(), backgroundDispatcherProvider.get(), trackerProvider.get());
  }

  public static SmartInboxHeaderViewModelFactory_Factory create(
      Provider<SmartInboxPermissionStore> smartInboxPermissionStoreProvider,
      Provider<Preferences> preferencesProvider, Provider<FeatureManager> featureManagerProvider,
      Provider<CoroutineDispatcher> backgroundDispatcherProvider,
      Provider<MailModuleTracker> trackerProvider) {
    return new SmartInboxHeaderViewModelFactory_Factory(smartInboxPermissionStoreProvider, preferencesProvider, featureManagerProvider, backgroundDispatcherProvider, trackerProvider);
  }

  /**
   * Accepts already-resolved values, so callers holding the dependencies can build the factory
   * without any providers.
   */
  public static SmartInboxHeaderViewModelFactory newInstance(
      SmartInboxPermissionStore smartInboxPermissionStore, Preferences preferences,
      FeatureManager featureManager, CoroutineDispatcher backgroundDispatcher,
      MailModuleTracker tracker) {
    return new SmartInboxHeaderViewModelFactory(smartInboxPermissionStore, preferences, featureManager, backgroundDispatcher, tracker);
  }
}
