/*
 * Builds LoginActivityViewModelFactory instances for Dagger by holding one Provider per
 * constructor dependency and resolving all five on each get call. The static create method wraps a
 * set of providers in this factory. The static newInstance method skips providers and calls the
 * constructor directly with ready-made objects. Argument order in both paths must match the
 * LoginActivityViewModelFactory constructor: tracker, adapter, preferences, cleanup helper,
 * install referrer helper.
 */
package com.meltarix.portal.android.mail.login.view;

import com.meltarix.portal.android.mail.login.LoginModuleAdapter;
import com.meltarix.portal.android.mail.login.LoginModulePreferences;
import com.meltarix.portal.android.mail.login.account.AccountCleanupHelper;
import com.meltarix.portal.android.mail.login.registration.InstallReferrerHelper;
import com.meltarix.portal.android.mail.tracking.ReachTracker;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LoginActivityViewModelFactory_Factory implements Factory<LoginActivityViewModelFactory> {
  /**
   * Providers are kept instead of their values, so each dependency is looked up again at every get
   * call. Whether that yields a fresh or a shared object depends on each provider's scope.
   */
  private final Provider<ReachTracker> reachTrackerProvider;

  private final Provider<LoginModuleAdapter> loginModuleAdapterProvider;

  private final Provider<LoginModulePreferences> loginModulePreferencesProvider;

  private final Provider<AccountCleanupHelper> accountCleanupHelperProvider;

  private final Provider<InstallReferrerHelper> installReferrerHelperProvider;

  public LoginActivityViewModelFactory_Factory(Provider<ReachTracker> reachTrackerProvider,
      Provider<LoginModuleAdapter> loginModuleAdapterProvider,
      Provider<LoginModulePreferences> loginModulePreferencesProvider,
      Provider<AccountCleanupHelper> accountCleanupHelperProvider,
      Provider<InstallReferrerHelper> installReferrerHelperProvider) {
    this.reachTrackerProvider = reachTrackerProvider;
    this.loginModuleAdapterProvider = loginModuleAdapterProvider;
    this.loginModulePreferencesProvider = loginModulePreferencesProvider;
    this.accountCleanupHelperProvider = accountCleanupHelperProvider;
    this.installReferrerHelperProvider = installReferrerHelperProvider;
  }

  @Override
  public LoginActivityViewModelFactory get() {
    // Each call returns a new view model factory, and the providers are queried in constructor
    // parameter order.
    return new LoginActivityViewModelFactory(reachTrackerProvider.get(), loginModuleAdapterProvider.get(), loginModulePreferencesProvider.get(), accountCleanupHelperProvider.get(), installReferrerHelperProvider.get());
  }

  public static LoginActivityViewModelFactory_Factory create(
      Provider<ReachTracker> reachTrackerProvider,
      Provider<LoginModuleAdapter> loginModuleAdapterProvider,
      Provider<LoginModulePreferences> loginModulePreferencesProvider,
      Provider<AccountCleanupHelper> accountCleanupHelperProvider,
      Provider<InstallReferrerHelper> installReferrerHelperProvider) {
    return new LoginActivityViewModelFactory_Factory(reachTrackerProvider, loginModuleAdapterProvider, loginModulePreferencesProvider, accountCleanupHelperProvider, installReferrerHelperProvider);
  }

  /**
   * Used when callers already hold the dependencies, so no provider lookup takes place.
   */
  public static LoginActivityViewModelFactory newInstance(ReachTracker reachTracker,
      LoginModuleAdapter loginModuleAdapter, LoginModulePreferences loginModulePreferences,
      AccountCleanupHelper accountCleanupHelper, InstallReferrerHelper installReferrerHelper) {
    return new LoginActivityViewModelFactory(reachTracker, loginModuleAdapter, loginModulePreferences, accountCleanupHelper, installReferrerHelper);
  }
}
