/*
 * Builds a MailSettingsRepository each time get() is called, from five injected providers. Four of
 * them are resolved on the spot, while the mail communicator provider is wrapped by
 * DoubleCheck.lazy, so the repository receives a Lazy and the communicator is only obtained when
 * the repository first asks for it. The static create() wraps the providers in a factory, and
 * newInstance() is the single place that calls the repository constructor, used both by get() and
 * by callers that already hold the values.
 */
package com.meltarix.portal.repository;

import android.content.Context;

import com.meltarix.portal.account.Preferences;
import com.meltarix.portal.network.MailCommunicatorProvider;
import com.meltarix.portal.util.TimeProvider;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class MailSettingsRepository_Factory implements Factory<MailSettingsRepository> {
  private final Provider<MailCommunicatorProvider> mailCommunicatorProvider;

  private final Provider<Context> appContextProvider;

  private final Provider<Preferences> preferencesProvider;

  private final Provider<TimeProvider> timeProvider;

  private final Provider<CoroutineDispatcher> backgroundDispatcherProvider;

  public MailSettingsRepository_Factory(
      Provider<MailCommunicatorProvider> mailCommunicatorProvider,
      Provider<Context> appContextProvider, Provider<Preferences> preferencesProvider,
      Provider<TimeProvider> timeProvider,
      Provider<CoroutineDispatcher> backgroundDispatcherProvider) {
    this.mailCommunicatorProvider = mailCommunicatorProvider;
    this.appContextProvider = appContextProvider;
    this.preferencesProvider = preferencesProvider;
    this.timeProvider = timeProvider;
    this.backgroundDispatcherProvider = backgroundDispatcherProvider;
  }

  @Override
  public MailSettingsRepository get() {
    // No instance is cached here, so every get() yields a new repository; the Lazy from
    // DoubleCheck.lazy calls the provider on its first get() and returns that same value
    // afterwards.
    return newInstance(DoubleCheck.lazy(mailCommunicatorProvider), appContextProvider.get(), preferencesProvider.get(), timeProvider.get(), backgroundDispatcherProvider.get());
  }

  public static MailSettingsRepository_Factory create(
      Provider<MailCommunicatorProvider> mailCommunicatorProvider,
      Provider<Context> appContextProvider, Provider<Preferences> preferencesProvider,
      Provider<TimeProvider> timeProvider,
      Provider<CoroutineDispatcher> backgroundDispatcherProvider) {
    return new MailSettingsRepository_Factory(mailCommunicatorProvider, appContextProvider, preferencesProvider, timeProvider, backgroundDispatcherProvider);
  }

  public static MailSettingsRepository newInstance(Lazy<MailCommunicatorProvider> mailCommunicatorProvider,
      Context appContext, Preferences preferences, TimeProvider timeProvider,
      CoroutineDispatcher backgroundDispatcher) {
    return new MailSettingsRepository(mailCommunicatorProvider, appContext, preferences, timeProvider, backgroundDispatcher);
  }
}
