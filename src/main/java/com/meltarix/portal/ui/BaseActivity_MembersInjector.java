/*
 * Assigns each of BaseActivity's fifteen injected helpers through its own static method, which
 * writes the given instance straight into the activity's public lateinit field. The methods share
 * no state and can run in any order; a field keeps the value its last call set. No argument is
 * checked, so a null leaves the Kotlin field unset and its next read throws
 * UninitializedPropertyAccessException.
 */
package com.meltarix.portal.ui;

import com.meltarix.portal.account.Preferences;
import com.meltarix.portal.android.mail.login.update.ForceAppUpdateHelper;
import com.meltarix.portal.android.mail.tracking.ReachTracker;
import com.meltarix.portal.android.mail.tracking.Tracker;
import com.meltarix.portal.billing.BillingUserInventory;
import com.meltarix.portal.cocosconfig.ConfigUpdater;
import com.meltarix.portal.consents.ConsentStatusProvider;
import com.meltarix.portal.featuretoggle.FeatureManager;
import com.meltarix.portal.helper.DeviceInfoHelper;
import com.meltarix.portal.manager.PayMailManager;
import com.meltarix.portal.notifications.launcher.LauncherBadge;
import com.meltarix.portal.service.UserActionServiceHelper;
import com.meltarix.portal.trackingcrashes.CrashManager;
import com.meltarix.portal.ui.login.reenter.LogoutEventManager;
import com.meltarix.portal.ui.pinlock.PinLockManager;

/**
 * Static setters for BaseActivity's injected fields; the members injectors of its subclasses call
 * them before setting their own fields.
 */
public final class BaseActivity_MembersInjector {

  /**
   * The private constructor keeps the class from being instantiated; it is used only through its
   * static setters.
   */
  private BaseActivity_MembersInjector() {
  }

  /**
   * A repeated call replaces the helper held by the same activity; the earlier one is simply
   * dropped.
   */
  public static void injectTrackerHelper(BaseActivity instance, Tracker trackerHelper) {
    instance.trackerHelper = trackerHelper;
  }

  public static void injectPreferences(BaseActivity instance, Preferences preferences) {
    instance.preferences = preferences;
  }

  public static void injectLauncherBadge(BaseActivity instance, LauncherBadge launcherBadge) {
    instance.launcherBadge = launcherBadge;
  }

  public static void injectPayMailManager(BaseActivity instance, PayMailManager payMailManager) {
    instance.payMailManager = payMailManager;
  }

  /**
   * The argument must be assignable to the field's declared type, because the body is a plain
   * field write that is checked at compile time.
   */
  public static void injectBillingUserInventory(BaseActivity instance,
      BillingUserInventory billingUserInventory) {
    instance.billingUserInventory = billingUserInventory;
  }

  public static void injectReachTracker(BaseActivity instance, ReachTracker reachTracker) {
    instance.reachTracker = reachTracker;
  }

  public static void injectPinLockManager(BaseActivity instance, PinLockManager pinLockManager) {
    instance.pinLockManager = pinLockManager;
  }

  public static void injectCrashManager(BaseActivity instance, CrashManager crashManager) {
    instance.crashManager = crashManager;
  }

  public static void injectConsentStatusProvider(BaseActivity instance,
      ConsentStatusProvider consentStatusProvider) {
    instance.consentStatusProvider = consentStatusProvider;
  }

  public static void injectDeviceInfoHelper(BaseActivity instance,
      DeviceInfoHelper deviceInfoHelper) {
    instance.deviceInfoHelper = deviceInfoHelper;
  }

  public static void injectUserActionServiceHelper(BaseActivity instance,
      UserActionServiceHelper userActionServiceHelper) {
    instance.userActionServiceHelper = userActionServiceHelper;
  }

  /**
   * Each setter's name and parameter follow the Kotlin property it writes, so renaming or retyping
   * a field in BaseActivity means changing the matching setter here too.
   */
  public static void injectLogoutEventManager(BaseActivity instance,
      LogoutEventManager logoutEventManager) {
    instance.logoutEventManager = logoutEventManager;
  }

  public static void injectConfigUpdater(BaseActivity instance, ConfigUpdater configUpdater) {
    instance.configUpdater = configUpdater;
  }

  public static void injectForceAppUpdateHelper(BaseActivity instance,
      ForceAppUpdateHelper forceAppUpdateHelper) {
    instance.forceAppUpdateHelper = forceAppUpdateHelper;
  }

  /**
   * A field added to BaseActivity gets no value until a setter like these exists for it and is
   * called.
   */
  public static void injectFeatureManager(BaseActivity instance, FeatureManager featureManager) {
    instance.featureManager = featureManager;
  }
}
