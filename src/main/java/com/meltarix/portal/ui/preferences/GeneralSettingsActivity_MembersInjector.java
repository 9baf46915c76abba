/*
 * Populates the injected fields of a GeneralSettingsActivity from twenty-six Providers stored at
 * construction. injectMembers first passes fifteen values to BaseActivity_MembersInjector's static
 * setters for the fields the activity inherits. It then sets the activity's own tracker and eleven
 * module fields through the static setters at the end of this class. No provider is queried until
 * injectMembers runs, and every run queries all providers again. The Tracker provider is the only
 * one read twice per run: once for the inherited tracker helper and once for the activity's
 * tracker field.
 */
package com.meltarix.portal.ui.preferences;

import com.meltarix.portal.account.Preferences;
import com.meltarix.portal.android.mail.login.update.ForceAppUpdateHelper;
import com.meltarix.portal.android.mail.tracking.ReachTracker;
import com.meltarix.portal.android.mail.tracking.Tracker;
import com.meltarix.portal.billing.BillingUserInventory;
import com.meltarix.portal.cocosconfig.ConfigUpdater;
import com.meltarix.portal.consents.ConsentStatusProvider;
import com.meltarix.portal.debug.AdvertisementModule;
import com.meltarix.portal.debug.AppSettingsModule;
import com.meltarix.portal.debug.BadgesModule;
import com.meltarix.portal.debug.JobsModule;
import com.meltarix.portal.debug.LoginWizardModule;
import com.meltarix.portal.debug.NewsletterModule;
import com.meltarix.portal.debug.OneInboxModule;
import com.meltarix.portal.debug.OtherModule;
import com.meltarix.portal.debug.RatingTypeModule;
import com.meltarix.portal.debug.Swipe2UpsellModule;
import com.meltarix.portal.debug.Tracking2Module;
import com.meltarix.portal.featuretoggle.FeatureManager;
import com.meltarix.portal.helper.DeviceInfoHelper;
import com.meltarix.portal.manager.PayMailManager;
import com.meltarix.portal.notifications.launcher.LauncherBadge;
import com.meltarix.portal.service.UserActionServiceHelper;
import com.meltarix.portal.trackingcrashes.CrashManager;
import com.meltarix.portal.ui.BaseActivity_MembersInjector;
import com.meltarix.portal.ui.login.reenter.LogoutEventManager;
import com.meltarix.portal.ui.pinlock.PinLockManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GeneralSettingsActivity_MembersInjector implements MembersInjector<GeneralSettingsActivity> {
  /**
   * Feeds two fields, the base class's tracker helper and this activity's tracker. Both get the
   * same object only if this provider returns a shared instance, since get is called separately
   * for each.
   */
  private final Provider<Tracker> trackerAndTrackerHelperProvider;

  private final Provider<Preferences> preferencesProvider;

  private final Provider<LauncherBadge> launcherBadgeProvider;

  private final Provider<PayMailManager> payMailManagerProvider;

  private final Provider<BillingUserInventory> billingUserInventoryProvider;

  private final Provider<ReachTracker> reachTrackerProvider;

  private final Provider<PinLockManager> pinLockManagerProvider;

  private final Provider<CrashManager> crashManagerProvider;

  /**
   * A Provider of ConsentStatusProvider, not itself a provider of consent status. Its get yields
   * the ConsentStatusProvider handed to the base class setter.
   */
  private final Provider<ConsentStatusProvider> consentStatusProvider;

  private final Provider<DeviceInfoHelper> deviceInfoHelperProvider;

  private final Provider<UserActionServiceHelper> userActionServiceHelperProvider;

  private final Provider<LogoutEventManager> logoutEventManagerProvider;

  private final Provider<ConfigUpdater> configUpdaterProvider;

  private final Provider<ForceAppUpdateHelper> forceAppUpdateHelperProvider;

  /**
   * Last of the fifteen providers for inherited fields. The providers from jobsModuleProvider
   * onward feed only fields declared in GeneralSettingsActivity.
   */
  private final Provider<FeatureManager> featureManagerProvider;

  private final Provider<JobsModule> jobsModuleProvider;

  private final Provider<AdvertisementModule> advertisementModuleProvider;

  private final Provider<Swipe2UpsellModule> swipe2UpsellModuleProvider;

  private final Provider<BadgesModule> badgesModuleProvider;

  private final Provider<OneInboxModule> oneInboxModuleProvider;

  private final Provider<RatingTypeModule> ratingTypeModuleProvider;

  private final Provider<AppSettingsModule> appSettingsModuleProvider;

  private final Provider<NewsletterModule> newsletterModuleProvider;

  private final Provider<LoginWizardModule> loginWizardModuleProvider;

  private final Provider<Tracking2Module> tracking2ModuleProvider;

  private final Provider<OtherModule> otherModuleProvider;

  /**
   * Only stores references; no dependency is created here. Parameters follow the same order as the
   * fields: base class dependencies first, then the activity's own, with Tracker once at the front
   * serving both groups.
   */
  public GeneralSettingsActivity_MembersInjector(
      Provider<Tracker> trackerAndTrackerHelperProvider,
      Provider<Preferences> preferencesProvider,
      Provider<LauncherBadge> launcherBadgeProvider,
      Provider<PayMailManager> payMailManagerProvider,
      Provider<BillingUserInventory> billingUserInventoryProvider,
      Provider<ReachTracker> reachTrackerProvider,
      Provider<PinLockManager> pinLockManagerProvider,
      Provider<CrashManager> crashManagerProvider,
      Provider<ConsentStatusProvider> consentStatusProvider,
      Provider<DeviceInfoHelper> deviceInfoHelperProvider,
      Provider<UserActionServiceHelper> userActionServiceHelperProvider,
      Provider<LogoutEventManager> logoutEventManagerProvider,
      Provider<ConfigUpdater> configUpdaterProvider,
      Provider<ForceAppUpdateHelper> forceAppUpdateHelperProvider,
      Provider<FeatureManager> featureManagerProvider, Provider<JobsModule> jobsModuleProvider,
      Provider<AdvertisementModule> advertisementModuleProvider,
      Provider<Swipe2UpsellModule> swipe2UpsellModuleProvider,
      Provider<BadgesModule> badgesModuleProvider, Provider<OneInboxModule> oneInboxModuleProvider,
      Provider<RatingTypeModule> ratingTypeModuleProvider,
      Provider<AppSettingsModule> appSettingsModuleProvider,
      Provider<NewsletterModule> newsletterModuleProvider,
      Provider<LoginWizardModule> loginWizardModuleProvider,
      Provider<Tracking2Module> tracking2ModuleProvider, Provider<OtherModule> otherModuleProvider) {
    this.trackerAndTrackerHelperProvider = trackerAndTrackerHelperProvider;
    this.preferencesProvider = preferencesProvider;
    this.launcherBadgeProvider = launcherBadgeProvider;
    this.payMailManagerProvider = payMailManagerProvider;
    this.billingUserInventoryProvider = billingUserInventoryProvider;
    this.reachTrackerProvider = reachTrackerProvider;
    this.pinLockManagerProvider = pinLockManagerProvider;
    this.crashManagerProvider = crashManagerProvider;
    this.consentStatusProvider = consentStatusProvider;
    this.deviceInfoHelperProvider = deviceInfoHelperProvider;
    this.userActionServiceHelperProvider = userActionServiceHelperProvider;
    this.logoutEventManagerProvider = logoutEventManagerProvider;
    this.configUpdaterProvider = configUpdaterProvider;
    this.forceAppUpdateHelperProvider = forceAppUpdateHelperProvider;
    this.featureManagerProvider = featureManagerProvider;
    this.jobsModuleProvider = jobsModuleProvider;
    this.advertisementModuleProvider = advertisementModuleProvider;
    this.swipe2UpsellModuleProvider = swipe2UpsellModuleProvider;
    this.badgesModuleProvider = badgesModuleProvider;
    this.oneInboxModuleProvider = oneInboxModuleProvider;
    this.ratingTypeModuleProvider = ratingTypeModuleProvider;
    this.appSettingsModuleProvider = appSettingsModuleProvider;
    this.newsletterModuleProvider = newsletterModuleProvider;
    this.loginWizardModuleProvider = loginWizardModuleProvider;
    this.tracking2ModuleProvider = tracking2ModuleProvider;
    this.otherModuleProvider = otherModuleProvider;
  }

  /**
   * Forwards its arguments positionally to the constructor. Every parameter has a distinct
   * Provider type argument, so swapping two of them fails to compile instead of injecting the
   * wrong object.
   */
  public static MembersInjector<GeneralSettingsActivity> create(
      Provider<Tracker> trackerAndTrackerHelperProvider,
      Provider<Preferences> preferencesProvider,
      Provider<LauncherBadge> launcherBadgeProvider,
      Provider<PayMailManager> payMailManagerProvider,
      Provider<BillingUserInventory> billingUserInventoryProvider,
      Provider<ReachTracker> reachTrackerProvider,
      Provider<PinLockManager> pinLockManagerProvider,
      Provider<CrashManager> crashManagerProvider,
      Provider<ConsentStatusProvider> consentStatusProvider,
      Provider<DeviceInfoHelper> deviceInfoHelperProvider,
      Provider<UserActionServiceHelper> userActionServiceHelperProvider,
      Provider<LogoutEventManager> logoutEventManagerProvider,
      Provider<ConfigUpdater> configUpdaterProvider,
      Provider<ForceAppUpdateHelper> forceAppUpdateHelperProvider,
      Provider<FeatureManager> featureManagerProvider, Provider<JobsModule> jobsModuleProvider,
      Provider<AdvertisementModule> advertisementModuleProvider,
      Provider<Swipe2UpsellModule> swipe2UpsellModuleProvider,
      Provider<BadgesModule> badgesModuleProvider, Provider<OneInboxModule> oneInboxModuleProvider,
      Provider<RatingTypeModule> ratingTypeModuleProvider,
      Provider<AppSettingsModule> appSettingsModuleProvider,
      Provider<NewsletterModule> newsletterModuleProvider,
      Provider<LoginWizardModule> loginWizardModuleProvider,
      Provider<Tracking2Module> tracking2ModuleProvider, Provider<OtherModule> otherModuleProvider) {
    return new GeneralSettingsActivity_MembersInjector(trackerAndTrackerHelperProvider, preferencesProvider, launcherBadgeProvider, payMailManagerProvider, billingUserInventoryProvider, reachTrackerProvider, pinLockManagerProvider, crashManagerProvider, consentStatusProvider, deviceInfoHelperProvider, userActionServiceHelperProvider, logoutEventManagerProvider, configUpdaterProvider, forceAppUpdateHelperProvider, featureManagerProvider, jobsModuleProvider, advertisementModuleProvider, swipe2UpsellModuleProvider, badgesModuleProvider, oneInboxModuleProvider, ratingTypeModuleProvider, appSettingsModuleProvider, newsletterModuleProvider, loginWizardModuleProvider, tracking2ModuleProvider, otherModuleProvider);
  }

  /**
   * Order matters only in that base class fields are filled before subclass fields. No value is
   * read from the instance, so a null instance throws NullPointerException at the first setter,
   * before any field is set.
   */
  @Override
  public void injectMembers(GeneralSettingsActivity instance) {
    // The tracker helper comes from the Tracker provider, the same one used again for the
    // activity's tracker field below.
    BaseActivity_MembersInjector.injectTrackerHelper(instance, trackerAndTrackerHelperProvider.get());
    BaseActivity_MembersInjector.injectPreferences(instance, preferencesProvider.get());
    BaseActivity_MembersInjector.injectLauncherBadge(instance, launcherBadgeProvider.get());
    BaseActivity_MembersInjector.injectPayMailManager(instance, payMailManagerProvider.get());
    BaseActivity_MembersInjector.injectBillingUserInventory(instance, billingUserInventoryProvider.get());
    BaseActivity_MembersInjector.injectReachTracker(instance, reachTrackerProvider.get());
    BaseActivity_MembersInjector.injectPinLockManager(instance, pinLockManagerProvider.get());
    BaseActivity_MembersInjector.injectCrashManager(instance, crashManagerProvider.get());
    BaseActivity_MembersInjector.injectConsentStatusProvider(instance, consentStatusProvider.get());
    BaseActivity_MembersInjector.injectDeviceInfoHelper(instance, deviceInfoHelperProvider.get());
    BaseActivity_MembersInjector.injectUserActionServiceHelper(instance, userActionServiceHelperProvider.get());
    BaseActivity_MembersInjector.injectLogoutEventManager(instance, logoutEventManagerProvider.get());
    BaseActivity_MembersInjector.injectConfigUpdater(instance, configUpdaterProvider.get());
    BaseActivity_MembersInjector.injectForceAppUpdateHelper(instance, forceAppUpdateHelperProvider.get());
    // Last inherited field. A failing provider here or earlier stops injection midway, leaving the
    // remaining fields, including all of the activity's own, null.
    BaseActivity_MembersInjector.injectFeatureManager(instance, featureManagerProvider.get());
    // Second get on the Tracker provider within one run.
    injectTracker(instance, trackerAndTrackerHelperProvider.get());
    // Each module provider is resolved on every injection, so building these modules happens
    // whenever an activity is injected, whether or not the activity reads them.
    injectJobsModule(instance, jobsModuleProvider.get());
    injectAdvertisementModule(instance, advertisementModuleProvider.get());
    injectSwipe2UpsellModule(instance, swipe2UpsellModuleProvider.get());
    injectBadgesModule(instance, badgesModuleProvider.get());
    injectOneInboxModule(instance, oneInboxModuleProvider.get());
    injectRatingTypeModule(instance, ratingTypeModuleProvider.get());
    injectAppSettingsModule(instance, appSettingsModuleProvider.get());
    injectNewsletterModule(instance, newsletterModuleProvider.get());
    injectLoginWizardModule(instance, loginWizardModuleProvider.get());
    injectTracking2Module(instance, tracking2ModuleProvider.get());
    injectOtherModule(instance, otherModuleProvider.get());
  }

  public static void injectTracker(GeneralSettingsActivity instance, Tracker tracker) {
    instance.tracker = tracker;
  }

  /**
   * Public and static, so a caller holding a JobsModule can set this one field without going
   * through injectMembers or any provider.
   */
  public static void injectJobsModule(GeneralSettingsActivity instance, JobsModule jobsModule) {
    instance.jobsModule = jobsModule;
  }

  public static void injectAdvertisementModule(GeneralSettingsActivity instance,
      AdvertisementModule advertisementModule) {
    instance.advertisementModule = advertisementModule;
  }

  public static void injectSwipe2UpsellModule(GeneralSettingsActivity instance,
      Swipe2UpsellModule swipe2UpsellModule) {
    instance.swipe2UpsellModule = swipe2UpsellModule;
  }

  public static void injectBadgesModule(GeneralSettingsActivity instance,
      BadgesModule badgesModule) {
    instance.badgesModule = badgesModule;
  }

  public static void injectOneInboxModule(GeneralSettingsActivity instance,
      OneInboxModule oneInboxModule) {
    instance.oneInboxModule = oneInboxModule;
  }

  public static void injectRatingTypeModule(GeneralSettingsActivity instance,
      RatingTypeModule ratingTypeModule) {
    instance.ratingTypeModule = ratingTypeModule;
  }

  public static void injectAppSettingsModule(GeneralSettingsActivity instance,
      AppSettingsModule appSettingsModule) {
    instance.appSettingsModule = appSettingsModule;
  }

  public static void injectNewsletterModule(GeneralSettingsActivity instance,
      NewsletterModule newsletterModule) {
    instance.newsletterModule = newsletterModule;
  }

  public static void injectLoginWizardModule(GeneralSettingsActivity instance,
      LoginWizardModule loginWizardModule) {
    instance.loginWizardModule = loginWizardModule;
  }

  public static void injectTracking2Module(GeneralSettingsActivity instance,
      Tracking2Module tracking2Module) {
    instance.tracking2Module = tracking2Module;
  }

  /**
   * Last setter called by injectMembers. Like the others, it overwrites the field unconditionally,
   * so a null argument clears an earlier value.
   */
  public static void injectOtherModule(GeneralSettingsActivity instance, OtherModule otherModule) {
    instance.otherModule = otherModule;
  }
}
