/*
 * Sets the injectable fields of a NewsletterTeaserSmartViewFragment from five providers. Four of
 * the fields are written through the static setters of SmartInboxHeaderFragment_MembersInjector,
 * which accept a SmartInboxHeaderFragment, so this fragment is handled as that type for the shared
 * fields; only preferences is set by this class. create() and the constructor just store the
 * providers, and the work happens when injectMembers runs on an existing fragment instance.
 */
package com.meltarix.portal.smartinbox.newsletter.teaser;

import com.meltarix.portal.account.Preferences;
import com.meltarix.portal.android.mail.tracking.MailModuleTracker;
import com.meltarix.portal.newsletter.tracking.NewsletterTracker;
import com.meltarix.portal.smartinbox.SmartInboxViewCounter;
import com.meltarix.portal.smartinbox.ui.SmartInboxHeaderFragment_MembersInjector;
import com.meltarix.portal.smartinbox.ui.SmartInboxHeaderViewModelFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NewsletterTeaserSmartViewFragment_MembersInjector implements MembersInjector<NewsletterTeaserSmartViewFragment> {
  private final Provider<MailModuleTracker> trackerProvider;

  private final Provider<SmartInboxViewCounter> counterProvider;

  private final Provider<SmartInboxHeaderViewModelFactory> viewModelFactoryProvider;

  private final Provider<NewsletterTracker.OriginTracker> newsletterOriginTrackerProvider;

  private final Provider<Preferences> preferencesProvider;

  public NewsletterTeaserSmartViewFragment_MembersInjector(
      Provider<MailModuleTracker> trackerProvider,
      Provider<SmartInboxViewCounter> counterProvider,
      Provider<SmartInboxHeaderViewModelFactory> viewModelFactoryProvider,
      Provider<NewsletterTracker.OriginTracker> newsletterOriginTrackerProvider,
      Provider<Preferences> preferencesProvider) {
    this.trackerProvider = trackerProvider;
    this.counterProvider = counterProvider;
    this.viewModelFactoryProvider = viewModelFactoryProvider;
    this.newsletterOriginTrackerProvider = newsletterOriginTrackerProvider;
    this.preferencesProvider = preferencesProvider;
  }

  public static MembersInjector<NewsletterTeaserSmartViewFragment> create(
      Provider<MailModuleTracker> trackerProvider,
      Provider<SmartInboxViewCounter> counterProvider,
      Provider<SmartInboxHeaderViewModelFactory> viewModelFactoryProvider,
      Provider<NewsletterTracker.OriginTracker> newsletterOriginTrackerProvider,
      Provider<Preferences> preferencesProvider) {
    return new NewsletterTeaserSmartViewFragment_MembersInjector(trackerProvider, counterProvider, viewModelFactoryProvider, newsletterOriginTrackerProvider, preferencesProvider);
  }

  /**
   * Each call asks every provider for a value once, so whether two fragments share a tracker,
   * counter or preferences object depends on how each provider behaves, not on this class.
   */
  @Override
  public void injectMembers(NewsletterTeaserSmartViewFragment instance) {
    SmartInboxHeaderFragment_MembersInjector.injectTracker(instance, trackerProvider.get());
    SmartInboxHeaderFragment_MembersInjector.injectCounter(instance, counterProvider.get());
    SmartInboxHeaderFragment_MembersInjector.injectViewModelFactory(instance, viewModelFactoryProvider.get());
    SmartInboxHeaderFragment_MembersInjector.injectNewsletterOriginTracker(instance, newsletterOriginTrackerProvider.get());
    injectPreferences(instance, preferencesProvider.get());
  }

  /**
   * Assigns the field directly, which works because the field is visible within this package; any
   * value, including null, is stored as given.
   */
  public static void injectPreferences(NewsletterTeaserSmartViewFragment instance,
      Preferences preferences) {
    instance.preferences = preferences;
  }
}
