/*
 * Fills the four injectable fields that ActionableSmartInboxHeaderFragment shares with
 * SmartInboxHeaderFragment: tracker, view counter, view model factory and newsletter origin
 * tracker. It declares no setters of its own and routes every assignment through the static
 * setters of SmartInboxHeaderFragment_MembersInjector, so a change to those setters takes effect
 * here too. create() is a static shortcut for the constructor.
 */
package com.meltarix.portal.smartinbox.ui;

import com.meltarix.portal.android.mail.tracking.MailModuleTracker;
import com.meltarix.portal.newsletter.tracking.NewsletterTracker;
import com.meltarix.portal.smartinbox.SmartInboxViewCounter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ActionableSmartInboxHeaderFragment_MembersInjector implements MembersInjector<ActionableSmartInboxHeaderFragment> {
  private final Provider<MailModuleTracker> trackerProvider;

  private final Provider<SmartInboxViewCounter> counterProvider;

  private final Provider<SmartInboxHeaderViewModelFactory> viewModelFactoryProvider;

  private final Provider<NewsletterTracker.OriginTracker> newsletterOriginTrackerProvider;

  public ActionableSmartInboxHeaderFragment_MembersInjector(
      Provider<MailModuleTracker> trackerProvider,
      Provider<SmartInboxViewCounter> counterProvider,
      Provider<SmartInboxHeaderViewModelFactory> viewModelFactoryProvider,
      Provider<NewsletterTracker.OriginTracker> newsletterOriginTrackerProvider) {
    this.trackerProvider = trackerProvider;
    this.counterProvider = counterProvider;
    this.viewModelFactoryProvider = viewModelFactoryProvider;
    this.newsletterOriginTrackerProvider = newsletterOriginTrackerProvider;
  }

  public static MembersInjector<ActionableSmartInboxHeaderFragment> create(
      Provider<MailModuleTracker> trackerProvider,
      Provider<SmartInboxViewCounter> counterProvider,
      Provider<SmartInboxHeaderViewModelFactory> viewModelFactoryProvider,
      Provider<NewsletterTracker.OriginTracker> newsletterOriginTrackerProvider) {
    return new ActionableSmartInboxHeaderFragment_MembersInjector(trackerProvider, counterProvider, viewModelFactoryProvider, newsletterOriginTrackerProvider);
  }

  /**
   * Each provider is called once per injection, in the same order as in the base injector, and
   * each result is written to the fragment before the next provider is asked.
   */
  @Override
  public void injectMembers(ActionableSmartInboxHeaderFragment instance) {
    SmartInboxHeaderFragment_MembersInjector.injectTracker(instance, trackerProvider.get());
    SmartInboxHeaderFragment_MembersInjector.injectCounter(instance, counterProvider.get());
    SmartInboxHeaderFragment_MembersInjector.injectViewModelFactory(instance, viewModelFactoryProvider.get());
    SmartInboxHeaderFragment_MembersInjector.injectNewsletterOriginTracker(instance, newsletterOriginTrackerProvider.get());
  }
}
