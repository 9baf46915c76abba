/*
 * Fills the four injectable fields of a WebLoginMainActivity from Providers for Dagger.
 * injectMembers resolves each provider once and hands the value to a static setter that writes
 * straight into the activity's field, so those fields must be visible to this package. The static
 * setters can also be called on their own to set a single field without building this injector.
 */
package com.meltarix.portal.android.mail.login.weblogin;

import com.meltarix.portal.android.lib.browser.CustomTabsLauncher;
import com.meltarix.portal.android.mail.login.LoginModuleAdapter;
import com.meltarix.portal.android.mail.login.LoginModulePreferences;
import com.meltarix.portal.android.mail.login.update.ForceAppUpdateHelper;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WebLoginMainActivity_MembersInjector implements MembersInjector<WebLoginMainActivity> {
  private final Provider<LoginModuleAdapter> loginModuleAdapterProvider;

  private final Provider<LoginModulePreferences> loginPreferencesProvider;

  private final Provider<CustomTabsLauncher> customTabsLauncherProvider;

  private final Provider<ForceAppUpdateHelper> forceAppUpdateHelperProvider;

  public WebLoginMainActivity_MembersInjector(
      Provider<LoginModuleAdapter> loginModuleAdapterProvider,
      Provider<LoginModulePreferences> loginPreferencesProvider,
      Provider<CustomTabsLauncher> customTabsLauncherProvider,
      Provider<ForceAppUpdateHelper> forceAppUpdateHelperProvider) {
    this.loginModuleAdapterProvider = loginModuleAdapterProvider;
    this.loginPreferencesProvider = loginPreferencesProvider;
    this.customTabsLauncherProvider = customTabsLauncherProvider;
    this.forceAppUpdateHelperProvider = forceAppUpdateHelperProvider;
  }

  /**
   * Returns the injector typed as the MembersInjector interface, so callers hold no reference to
   * the concrete class.
   */
  public static MembersInjector<WebLoginMainActivity> create(
      Provider<LoginModuleAdapter> loginModuleAdapterProvider,
      Provider<LoginModulePreferences> loginPreferencesProvider,
      Provider<CustomTabsLauncher> customTabsLauncherProvider,
      Provider<ForceAppUpdateHelper> forceAppUpdateHelperProvider) {
    return new WebLoginMainActivity_MembersInjector(loginModuleAdapterProvider, loginPreferencesProvider, customTabsLauncherProvider, forceAppUpdateHelperProvider);
  }

  /**
   * Must run before the activity reads any of the four fields, which are unset until then. Fields
   * are set in a fixed order: adapter, preferences, custom tabs launcher, update helper. A
   * provider that throws stops the remaining fields from being set.
   */
  @Override
  public void injectMembers(WebLoginMainActivity instance) {
    injectLoginModuleAdapter(instance, loginModuleAdapterProvider.get());
    injectLoginPreferences(instance, loginPreferencesProvider.get());
    injectCustomTabsLauncher(instance, customTabsLauncherProvider.get());
    injectForceAppUpdateHelper(instance, forceAppUpdateHelperProvider.get());
  }

  /**
   * Plain field assignment with no null check, so a null argument leaves the field null.
   */
  public static void injectLoginModuleAdapter(WebLoginMainActivity instance,
      LoginModuleAdapter loginModuleAdapter) {
    instance.loginModuleAdapter = loginModuleAdapter;
  }

  public static void injectLoginPreferences(WebLoginMainActivity instance,
      LoginModulePreferences loginPreferences) {
    instance.loginPreferences = loginPreferences;
  }

  public static void injectCustomTabsLauncher(WebLoginMainActivity instance,
      CustomTabsLauncher customTabsLauncher) {
    instance.customTabsLauncher = customTabsLauncher;
  }

  public static void injectForceAppUpdateHelper(WebLoginMainActivity instance,
      ForceAppUpdateHelper forceAppUpdateHelper) {
    instance.forceAppUpdateHelper = forceAppUpdateHelper;
  }
}
