/*
 * Sets the four injectable fields of a SmartInboxHeaderFragment from stored providers.
 * injectMembers resolves each provider once per call and hands the value to a matching public
 * static setter. Those setters are also called by the injectors for
 * ActionableSmartInboxHeaderFragment and NewsletterTeaserSmartViewFragment, so this class is the
 * single place that writes these fields for all three fragment types; renaming or removing a
 * setter affects them as well.
 */
package com.meltarix.portal.smartinbox.ui;

import com.meltarix.portal.android.mail.tracking.MailModuleTracker;
import com.meltarix.portal.newsletter.tracking.NewsletterTracker;
import com.meltarix.portal.smartinbox.SmartInboxViewCounter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SmartInboxHeaderFragment_MembersInjector implements MembersInjector<SmartInboxHeaderFragment> {
  private final Provider<MailModuleTracker> trackerProvider;

  private final Provider<SmartInboxViewCounter> counterProvider;

  private final Provider<SmartInboxHeaderViewModelFactory> viewModelFactoryProvider;

  private final Provider<NewsletterTracker.OriginTracker> newsletterOriginTrackerProvider;

  public SmartInboxHeaderFragment_MembersInjector(Provider<MailModuleTracker> trackerProvider,
      Provider<SmartInboxViewCounter> counterProvider,
      Provider<SmartInboxHeaderViewModelFactory> viewModelFactoryProvider,
      Provider<NewsletterTracker.OriginTracker> newsletterOriginTrackerProvider) {
    this.trackerProvider = trackerProvider;
    this.counterProvider = counterProvider;
    this.viewModelFactoryProvider = viewModelFactoryProvider;
    this.newsletterOriginTrackerProvider = newsletterOriginTrackerProvider;
  }

  public static MembersInjector<SmartInboxHeaderFragment> create(
      Provider<MailModuleTracker> trackerProvider,
      Provider<SmartInboxViewCounter> counterProvider,
      Provider<SmartInboxHeaderViewModelFactory> viewModelFactoryProvider,
      Provider<NewsletterTracker.OriginTracker> newsletterOriginTrackerProvider) {
    return new SmartInboxHeaderFragment_MembersInjector(trackerProvider, counterProvider, viewModelFactoryProvider, newsletterOriginTrackerProvider);
  }

  /**
   * Order is tracker, counter, view model factory, origin tracker; a provider that throws leaves
   * the fields after it unset.
   */
  @Override
  public void injectMembers(SmartInboxHeaderFragment instance) {
    injectTracker(instance, trackerProvider.get());
    injectCounter(instance, counterProvider.get());
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
    injectNewsletterOriginTracker(instance, newsletterOriginTrackerProvider.get());
  }

  /**
   * Each setter assigns a field directly, with no null check or copy, so the fragment holds
   * whatever object reference the caller passed.
   */
  public static void injectTracker(SmartInboxHeaderFragment instance,
      MailModuleTracker tracker) {
    instance.tracker = tracker;
  }

  public static void injectCounter(SmartInboxHeaderFragment instance,
      SmartInboxViewCounter counter) {
    instance.counter = counter;
  }

  /**
   * The view model factory stored here is the type built by
   * SmartInboxHeaderViewModelFactory_Factory, though this class only receives it through its
   * provider.
   */
  public static void injectViewModelFactory(SmartInboxHeaderFragment instance,
      SmartInboxHeaderViewModelFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }

  public static void injectNewsletterOriginTracker(SmartInboxHeaderFragment instance,
      NewsletterTracker.OriginTracker newsletterOriginTracker) {
    instance.newsletterOriginTracker = newsletterOriginTracker;
  }
}
