/*
 * Supplies MailModuleTracker instances to a Dagger graph. It holds one javax.inject Provider for
 * each of the eleven constructor arguments and resolves them all every time get() is called. The
 * static create method wraps a set of providers into a factory. The static newInstance method
 * skips providers and takes dependencies that are already resolved. Both paths pass the arguments
 * in the same fixed order as the MailModuleTracker constructor. Adding, removing or reordering a
 * dependency therefore means changing the fields, the constructor, get, create and newInstance
 * together.
 */
package com.meltarix.portal.android.mail.tracking;

import com.meltarix.portal.account.Preferences;
import com.meltarix.portal.android.mail.mailsync.repo.VirtualFolderRepository;
import com.meltarix.portal.database.repositories.FolderRepository;
import com.meltarix.portal.database.repositories.MailRepository;
import com.meltarix.portal.featuretoggle.FeatureManager;
import com.meltarix.portal.helper.FolderHelperWrapper;
import com.meltarix.portal.newsletter.tracking.NewsletterTracker;
import com.meltarix.portal.tracking.TrackingModulePlugin;
import com.meltarix.portal.ui.maillist.view.CategoryNavigationHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

/**
 * Suppressing unchecked and rawtypes warnings on the generic Provider fields and parameters does
 * not change how the factory behaves at runtime.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class MailModuleTracker_Factory implements Factory<MailModuleTracker> {
  // Each provider field is final and set once in the constructor. The factory caches nothing, so
  // whether get() hands out shared or fresh dependencies depends only on how each Provider is
  // scoped.
  private final Provider<Tracker> delegateTrackerProvider;

  private final Provider<TrackingModulePlugin> trackerModulePluginProvider;

  private final Provider<FeatureManager> featureManagerProvider;

  private final Provider<FolderHelperWrapper> folderHelperWrapperProvider;

  private final Provider<CategoryNavigationHelper> categoryNavigationHelperProvider;

  private final Provider<Preferences> preferencesProvider;

  private final Provider<FolderRepository> folderRepositoryProvider;

  private final Provider<VirtualFolderRepository> virtualFolderRepositoryProvider;

  private final Provider<MailRepository> mailRepositoryProvider;

  private final Provider<NewsletterTracker.OriginTracker> newsletterOriginTrackerProvider;

  // The dispatcher is passed unchanged to MailModuleTracker; this factory never runs any work on
  // it.
  private final Provider<CoroutineDispatcher> backgroundDispatcherProvider;

  // Stores the providers without calling them, so no dependency is created until get() runs.
  // Providers are not null-checked here, and a null one would only throw a NullPointerException
  // once get() dereferences it.
  public MailModuleTracker_Factory(Provider<Tracker> delegateTrackerProvider,
      Provider<TrackingModulePlugin> trackerModulePluginProvider,
      Provider<FeatureManager> featureManagerProvider,
      Provider<FolderHelperWrapper> folderHelperWrapperProvider,
      Provider<CategoryNavigationHelper> categoryNavigationHelperProvider,
      Provider<Preferences> preferencesProvider, Provider<FolderRepository> folderRepositoryProvider,
      Provider<VirtualFolderRepository> virtualFolderRepositoryProvider,
      Provider<MailRepository> mailRepositoryProvider,
      Provider<NewsletterTracker.OriginTracker> newsletterOriginTrackerProvider,
      Provider<CoroutineDispatcher> backgroundDispatcherProvider) {
    this.delegateTrackerProvider = delegateTrackerProvider;
    this.trackerModulePluginProvider = trackerModulePluginProvider;
    this.featureManagerProvider = featureManagerProvider;
    this.folderHelperWrapperProvider = folderHelperWrapperProvider;
    this.categoryNavigationHelperProvider = categoryNavigationHelperProvider;
    this.preferencesProvider = preferencesProvider;
    this.folderRepositoryProvider = folderRepositoryProvider;
    this.virtualFolderRepositoryProvider = virtualFolderRepositoryProvider;
    this.mailRepositoryProvider = mailRepositoryProvider;
    this.newsletterOriginTrackerProvider = newsletterOriginTrackerProvider;
    this.backgroundDispatcherProvider = backgroundDispatcherProvider;
  }

  @Override
  public MailModuleTracker get() {
    // Calls every provider's get() on each invocation, in constructor-argument order. Two calls to
    // this method therefore always produce two distinct MailModuleTracker objects, even if some of
    // their dependencies are shared.
    return new MailModuleTracker(delegateTrackerProvider.get(), trackerModulePluginProvider.get(), featureManagerProvider.get(), folderHelperWrapperProvider.get(), categoryNavigationHelperProvider.get(), preferencesProvider.get(), folderRepositoryProvider.get(), virtualFolderRepositoryProvider.get(), mailRepositoryProvider.get(), newsletterOriginTrackerProvider.get(), backgroundDispatcherProvider.get());
  }

  // Behaves the same as the public constructor and returns a new factory on every call. No
  // provider is invoked at this point.
  public static MailModuleTracker_Factory create(Provider<Tracker> delegateTrackerProvider,
      Provider<TrackingModulePlugin> trackerModulePluginProvider,
      Provider<FeatureManager> featureManagerProvider,
      Provider<FolderHelperWrapper> folderHelperWrapperProvider,
      Provider<CategoryNavigationHelper> categoryNavigationHelperProvider,
      Provider<Preferences> preferencesProvider, Provider<FolderRepository> folderRepositoryProvider,
      Provider<VirtualFolderRepository> virtualFolderRepositoryProvider,
      Provider<MailRepository> mailRepositoryProvider,
      Provider<NewsletterTracker.OriginTracker> newsletterOriginTrackerProvider,
      Provider<CoroutineDispatcher> backgroundDispatcherProvider) {
    return new MailModuleTracker_Factory(delegateTrackerProvider, trackerModulePluginProvider, featureManagerProvider, folderHelperWrapperProvider, categoryNavigationHelperProvider, preferencesProvider, folderRepositoryProvider, virtualFolderRepositoryProvider, mailRepositoryProvider, newsletterOriginTrackerProvider, backgroundDispatcherProvider);
  }

  // Builds a tracker straight from already-resolved objects with no Provider lookups. It suits
  // callers that hold the dependencies themselves, and it must keep the same argument order as
  // get().
  public static MailModuleTracker newInstance(Tracker delegateTracker,
      TrackingModulePlugin trackerModulePlugin, FeatureManager featureManager,
      FolderHelperWrapper folderHelperWrapper, CategoryNavigationHelper categoryNavigationHelper,
      Preferences preferences, FolderRepository folderRepository,
      VirtualFolderRepository virtualFolderRepository, MailRepository mailRepository,
      NewsletterTracker.OriginTracker newsletterOriginTracker,
      CoroutineDispatcher backgroundDispatcher) {
    return new MailModuleTracker(delegateTracker, trackerModulePlugin, featureManager, folderHelperWrapper, categoryNavigationHelper, preferences, folderRepository, virtualFolderRepository, mailRepository, newsletterOriginTracker, backgroundDispatcher);
  }
}
