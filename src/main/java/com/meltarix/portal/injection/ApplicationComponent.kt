/*
 * Builds and holds the app's shared objects by hand. Each by-lazy property constructs its object
 * on first read, passing in the other properties it needs, and returns that same instance
 * afterward, so declaration order between properties does not matter and the graph grows only as
 * far as something reads it. Where an object is part of a cycle or should not be built yet, the
 * argument is a dagger.Lazy, a javax.inject.Provider or a Kotlin lambda that reads the property
 * later. The create functions make a fresh object per call from the shared ones, and the inject
 * functions fill fields of activities and fragments, which Android instantiates itself.
 * Construction itself runs only the init block that registers notification channels.
 */
package com.meltarix.portal.injection

import android.content.Context

import com.meltarix.portal.MailApplication
import com.meltarix.portal.account.Preferences
import com.meltarix.portal.android.mail.account.manager.AccountManager
import com.meltarix.portal.android.mail.tracking.MailModuleTracker
import com.meltarix.portal.android.mail.tracking.MailModuleTracker_Factory
import com.meltarix.portal.android.mail.tracking.ReachTracker
import com.meltarix.portal.android.mail.tracking.Tracker
import com.meltarix.portal.billing.BillingUserInventory
import com.meltarix.portal.cocosconfig.CocosBucketProvider
import com.meltarix.portal.cocosconfig.ConfigUpdater
import com.meltarix.portal.consents.ConsentStatusProvider
import com.meltarix.portal.featuretoggle.FeatureManager
import com.meltarix.portal.featuretoggle.features.SmartCategoriesForInboxAdProvider
import com.meltarix.portal.gradlemoduleadapter.AuthenticationModuleAdapterImpl
import com.meltarix.portal.gradlemoduleadapter.NetIdModuleAdapterImpl
import com.meltarix.portal.helper.DeviceInfoHelper
import com.meltarix.portal.helper.VersionCodeProvider
import com.meltarix.portal.manager.OneInboxRampUpManager
import com.meltarix.portal.manager.PayMailManager
import com.meltarix.portal.manager.TrafficControlPreferencesWrapper
import com.meltarix.portal.network.MailCommunicatorProvider
import com.meltarix.portal.network.MobileContextListener
import com.meltarix.portal.newsletter.tracking.NewsletterTracker
import com.meltarix.portal.push.PushProblemTracker
import com.meltarix.portal.repository.MailSettingsRepository
import com.meltarix.portal.repository.MailSettingsRepository_Factory
import com.meltarix.portal.tracking.TrackingModulePlugin
import com.meltarix.portal.tracking2.Tracking2Adapter
import com.meltarix.portal.ui.compose.FeedbackBuilder
import com.meltarix.portal.trackingcrashes.CrashManager
import com.meltarix.portal.trackingcrashes.TrackingCrashesAdapterImpl
import com.meltarix.portal.util.TimeProvider

import dagger.Lazy
import com.meltarix.portal.android.lib.browser.CustomTabsLauncher
import com.meltarix.portal.android.mail.trusteddialog.TrustedDialogRepo
import com.meltarix.portal.mail.maillist.helper.contacts.ContactBadgeHelper
import com.meltarix.portal.notifications.BaseNotificationBuilder
import com.meltarix.portal.notifications.launcher.LauncherBadge
import com.meltarix.portal.notifications.message.MessageNotificationBuilder
import com.meltarix.portal.notifications.message.MessageNotificationManager
import com.meltarix.portal.service.ExpeditedWorkerHelper
import com.meltarix.portal.trusteddialog.TrustedDialogAdapter
import com.meltarix.portal.ui.maillist.MailComposeStarter
import com.meltarix.portal.android.mail.login.LoginModulePreferences
import com.meltarix.portal.android.mail.login.account.AccountCleanupHelper
import com.meltarix.portal.android.mail.login.registration.InstallReferrerHelper
import com.meltarix.portal.android.mail.login.update.ForceAppUpdateHelper
import com.meltarix.portal.android.mail.login.view.LoginActivityViewModelFactory
import com.meltarix.portal.android.mail.login.view.LoginActivityViewModelFactory_Factory
import com.meltarix.portal.android.mail.login.weblogin.WebLoginMainActivity
import com.meltarix.portal.android.mail.login.weblogin.WebLoginMainActivity_MembersInjector
import com.meltarix.portal.ui.login.MailLoginAdapter
import com.meltarix.portal.ui.login.reenter.LogoutEventManager

import com.meltarix.portal.GradleModuleInitializer
import com.meltarix.portal.android.mail.compose.ui.dialog.DeleteDraftDialogPreferences
import com.meltarix.portal.core.MailComposeModulePlugin
import com.meltarix.portal.core.MailDraftSyncModuleAdapter
import com.meltarix.portal.core.MailOutboxSyncModuleAdapter
import com.meltarix.portal.core.SecurityVerificationModuleAdapterImpl
import com.meltarix.portal.debug.AdvertisementModule
import com.meltarix.portal.debug.AppSettingsModule
import com.meltarix.portal.debug.BadgesModule
import com.meltarix.portal.debug.JobsModule
import com.meltarix.portal.debug.LoginWizardModule
import com.meltarix.portal.debug.NewsletterModule
import com.meltarix.portal.debug.OneInboxModule
import com.meltarix.portal.debug.OtherModule
import com.meltarix.portal.debug.RatingTypeModule
import com.meltarix.portal.debug.Swipe2UpsellModule
import com.meltarix.portal.debug.Tracking2Module as DebugTracking2Module
import com.meltarix.portal.service.UserActionServiceHelper
import com.meltarix.portal.trackandtrace.TrackAndTraceAdapter
import com.meltarix.portal.ui.BaseActivity
import com.meltarix.portal.ui.BaseActivity_MembersInjector
import com.meltarix.portal.ui.dialog.ConfirmDeletePreferences
import com.meltarix.portal.ui.newsletter.LottieColorsProviderImpl
import com.meltarix.portal.ui.newsletter.NewsletterWebViewAdapterImpl
import com.meltarix.portal.ui.pinlock.PinLockManager
import com.meltarix.portal.ui.preferences.GeneralSettings
import com.meltarix.portal.ui.preferences.GeneralSettingsActivity
import com.meltarix.portal.ui.preferences.GeneralSettingsActivity_MembersInjector

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

import okhttp3.OkHttpClient

import javax.inject.Provider

/**
 * The app's object graph. Each object is made once, on first use, through its X_Factory /
 * X_MembersInjector wherever one exists.
 */
class ApplicationComponent(val application: MailApplication) {

    /**
     * A getter rather than a stored field: each read returns the MailApplication itself, whose
     * context outlives every screen, so the long-lived objects below can hold it.
     */
    val applicationContext: Context get() = application

    // region core

    val okHttpClient: OkHttpClient by lazy { OkHttpClient.Builder().build() }
    /**
     * Made through newBuilder from okHttpClient, so it shares that client's connection pool and
     * thread pools and differs only in redirect handling; reading it first builds okHttpClient if
     * needed.
     */
    val nonRedirectOkHttpClient: OkHttpClient by lazy {
        // With both flags off, 3xx responses, including switches between HTTP and HTTPS, come back
        // to the caller unfollowed instead of being chased by OkHttp.
        okHttpClient.newBuilder().followRedirects(false).followSslRedirects(false).build()
    }
    /**
     * A getter, not a lazy value: every read returns the process-wide Dispatchers.IO pool, so all
     * objects given backgroundDispatcher share one pool for their blocking work.
     */
    val backgroundDispatcher: CoroutineDispatcher get() = Dispatchers.IO
    /**
     * These module plugins take no arguments and are built only when gradleModuleInitializer or
     * another consumer first reads them.
     */
    val mailComposeModulePlugin: MailComposeModulePlugin by lazy { MailComposeModulePlugin() }
    val mailDraftSyncModuleAdapter: MailDraftSyncModuleAdapter by lazy { MailDraftSyncModuleAdapter() }
    val mailOutboxSyncModuleAdapter: MailOutboxSyncModuleAdapter by lazy { MailOutboxSyncModuleAdapter() }
    val trackAndTraceAdapter: TrackAndTraceAdapter by lazy { TrackAndTraceAdapter() }
    /**
     * Reading this builds most of the app graph at once, since every argument except the two Lazy
     * wrappers is read here. Arguments are positional: okHttpClient and nonRedirectOkHttpClient
     * share a type, so swapping them would compile yet give the module the wrong redirect
     * behavior. mobileContextListener and logoutEventManager are made only when
     * GradleModuleInitializer calls get(); mobileContextListener in turn pulls in
     * mailModuleTracker and its repositories.
     */
    val gradleModuleInitializer: GradleModuleInitializer by lazy {
        GradleModuleInitializer(
            application,
            trackingModulePlugin,
            okHttpClient,
            nonRedirectOkHttpClient,
            mailComposeModulePlugin,
            mailPgpModulePlugin,
            mailDraftSyncModuleAdapter,
            mailOutboxSyncModuleAdapter,
            mailSyncModuleAdapter,
            trackAndTraceAdapter,
            mailLoginAdapter,
            trustedDialogAdapter,
            preferences,
            mailListModuleAdapter,
            coCosConfigModuleAdapter,
            featureManagerModuleAdapter,
            newsletterWebViewAdapter,
            lottieColorsProvider,
            securityVerificationModuleAdapter,
            backgroundDispatcher,
            netIdModuleAdapter,
            trackingCrashesAdapter,
            authenticationModuleAdapter,
            Lazy { mobileContextListener },
            Lazy { logoutEventManager },
            tracking2Adapter,
        )
    }

    // endregion

    // region data

    val mailDatabase: com.meltarix.portal.android.database.room.MailDatabase by lazy {
        // Opened once per process; the repositories below, navigationDrawerFolderProvider,
        // mailListModuleAdapter, uimInboxAdLoader and mailLoginAdapter all receive this one
        // instance or a DAO taken from it.
        com.meltarix.portal.android.database.room.MailDatabase.create(application)
    }
    /**
     * Inbox ads live in a database of their own; inboxAdDao comes from it, while
     * mailListClickExecutor receives the whole database.
     */
    val inboxAdRoomDatabase: com.meltarix.portal.android.database.room.InboxAdRoomDatabase by lazy {
        com.meltarix.portal.android.database.room.InboxAdRoomDatabase.create(application)
    }
    /**
     * A single DAO instance reused by uimInboxAdLoader, restUiController, mailListModuleAdapter
     * and each mail view model.
     */
    val inboxAdDao: com.meltarix.portal.android.database.room.dao.InboxAdDao by lazy { inboxAdRoomDatabase.inboxAdDao() }
    val mailRepository: com.meltarix.portal.database.repositories.MailRepository by lazy {
        com.meltarix.portal.database.repositories.MailRepository(mailDatabase)
    }
    val folderRepository: com.meltarix.portal.database.repositories.FolderRepository by lazy {
        com.meltarix.portal.database.repositories.FolderRepository(mailDatabase)
    }
    val attachmentRepository: com.meltarix.portal.database.repositories.AttachmentRepository by lazy {
        com.meltarix.portal.database.repositories.AttachmentRepository(mailDatabase)
    }
    /**
     * Both mailsync-package repositories wrap the same mailDatabase instance as the app's own
     * repositories, so the sync code and the UI read and write through one database object.
     */
    val virtualFolderRepository: com.meltarix.portal.android.mail.mailsync.repo.VirtualFolderRepository by lazy {
        com.meltarix.portal.android.mail.mailsync.repo.VirtualFolderRepository(mailDatabase)
    }
    val mailSyncRepository: com.meltarix.portal.android.mail.mailsync.data.MailSyncRepository by lazy {
        com.meltarix.portal.android.mail.mailsync.data.MailSyncRepository(mailDatabase)
    }
    /**
     * Sits on top of mailRepository; PGP body delegates, persistentCommandEnqueuer,
     * mailBodyDownloader and every mail view model go through this one client.
     */
    val mailProviderClient: com.meltarix.portal.database.providers.clients.MailProviderClient by lazy {
        com.meltarix.portal.database.providers.clients.MailProviderClient(application, mailRepository)
    }
    /**
     * FolderHelperWrapper has no fields and only forwards to FolderHelper, so one instance is
     * shared by mailModuleTracker, mainFragmentViewModelFactory and every mail view model.
     */
    val folderHelperWrapper: com.meltarix.portal.helper.FolderHelperWrapper by lazy {
        com.meltarix.portal.helper.FolderHelperWrapper()
    }

    // endregion

    // region accounts

    val preferences: Preferences by lazy { Preferences(application) }
    val accountManager: AccountManager by lazy { AccountManager(preferences) }
    val timeProvider: TimeProvider by lazy { TimeProvider() }
    /**
     * One crash reporter shared by trackingCrashesAdapter, mailSyncExceptionHandler,
     * feedbackBuilder, baseFolderSync, mailLoginAdapter, each mail view model and every
     * BaseActivity.
     */
    val crashManager: CrashManager by lazy { CrashManager(application) }
    val trackingCrashesAdapter: TrackingCrashesAdapterImpl by lazy { TrackingCrashesAdapterImpl(crashManager) }
    val billingUserInventory: BillingUserInventory by lazy { BillingUserInventory() }
    val consentStatusProvider: ConsentStatusProvider by lazy { ConsentStatusProvider(application) }
    /**
     * Built from preferences; configUpdater, netIdModuleAdapter, oneInboxRampUpManager and many
     * later properties receive this same instance rather than their own.
     */
    val featureManager: FeatureManager by lazy { FeatureManager(application, preferences) }
    val configUpdater: ConfigUpdater by lazy { ConfigUpdater(application, okHttpClient, featureManager) }
    val cocosBucketProvider: CocosBucketProvider by lazy { CocosBucketProvider(application) }
    val smartCategoriesForInboxAdProvider: SmartCategoriesForInboxAdProvider by lazy { SmartCategoriesForInboxAdProvider() }
    val oneInboxRampUpManager: OneInboxRampUpManager by lazy { OneInboxRampUpManager(featureManager) }
    val payMailManager: PayMailManager by lazy { PayMailManager(preferences, billingUserInventory) }
    val trafficControlPreferencesWrapper: TrafficControlPreferencesWrapper by lazy {
        TrafficControlPreferencesWrapper(application, timeProvider)
    }
    val versionCodeProvider: VersionCodeProvider by lazy { VersionCodeProvider(application) }
    val deviceInfoHelper: DeviceInfoHelper by lazy { DeviceInfoHelper(application) }
    val pushProblemTracker: PushProblemTracker by lazy { PushProblemTracker(application, timeProvider) }
    /**
     * trackingModulePlugin and tracking2Adapter read the same consentStatusProvider instance that
     * every BaseActivity is given.
     */
    val trackingModulePlugin: TrackingModulePlugin by lazy { TrackingModulePlugin(preferences, consentStatusProvider) }
    val tracking2Adapter: Tracking2Adapter by lazy { Tracking2Adapter(consentStatusProvider) }
    val tracker: Tracker by lazy { Tracker() }
    val reachTracker: ReachTracker by lazy { ReachTracker() }
    /**
     * The same OriginTracker instance goes to mailModuleTracker and to the three smart inbox
     * fragment injectors, so all of them share whatever state it holds.
     */
    val newsletterOriginTracker: NewsletterTracker.OriginTracker by lazy { NewsletterTracker.OriginTracker() }
    /**
     * Built through MailModuleTracker_Factory.newInstance with positional parameters. It reaches
     * forward to categoryNavigationHelper in the main-screen region; that works only because each
     * property is lazy and resolved on first read, not in declaration order.
     */
    val mailModuleTracker: MailModuleTracker by lazy {
        MailModuleTracker_Factory.newInstance(
            tracker, trackingModulePlugin, featureManager, folderHelperWrapper, categoryNavigationHelper, preferences,
            folderRepository, virtualFolderRepository, mailRepository, newsletterOriginTracker, backgroundDispatcher
        )
    }
    val authenticationModuleAdapter: AuthenticationModuleAdapterImpl by lazy { AuthenticationModuleAdapterImpl(preferences) }
    val netIdModuleAdapter: NetIdModuleAdapterImpl by lazy { NetIdModuleAdapterImpl(featureManager) }
    val mailCommunicatorProvider: MailCommunicatorProvider by lazy {
        MailCommunicatorProvider(application, preferences, okHttpClient)
    }
    /**
     * mailCommunicatorProvider is passed as a dagger.Lazy, so it is built only when the repository
     * first calls get(), not when mailSettingsRepository is read.
     */
    val mailSettingsRepository: MailSettingsRepository by lazy {
        MailSettingsRepository_Factory.newInstance(
            Lazy { mailCommunicatorProvider }, application, preferences, timeProvider, backgroundDispatcher
        )
    }
    /**
     * gradleModuleInitializer reaches this only through a Lazy, so building the initializer does
     * not build this listener or the tracking graph behind it.
     */
    val mobileContextListener: MobileContextListener by lazy {
        MobileContextListener(preferences, mailModuleTracker, payMailManager, oneInboxRampUpManager, featureManager)
    }
    /**
     * Reading this builds every argument, from billing and delete-dialog preferences to traffic
     * control and smart-category ads; arguments are positional and must follow the FeedbackBuilder
     * constructor.
     */
    val feedbackBuilder: FeedbackBuilder by lazy {
        FeedbackBuilder(
            application, crashManager, versionCodeProvider, preferences, cocosBucketProvider, deleteDraftDialogPreferences,
            confirmDeletePreferences, billingUserInventory, payMailManager, featureManager, smartCategoriesForInboxAdProvider,
            trafficControlPreferencesWrapper
        )
    }

    // endregion

    // region mailsync

    val uimInboxAdLoader: com.meltarix.portal.ads.inboxad.UimInboxAdLoader by lazy {
        // Takes the ad DAO from the inbox ad database and the mail DAO from mailDatabase, so it
        // works across both; mailDao() is called once, when this loader is built.
        com.meltarix.portal.ads.inboxad.UimInboxAdLoader(application, okHttpClient, inboxAdDao, mailDatabase.mailDao())
    }
    val inboxAdDeleter: com.meltarix.portal.ads.inboxad.InboxAdDeleter by lazy {
        com.meltarix.portal.ads.inboxad.InboxAdDeleter()
    }
    /**
     * One handler shared by mailSyncModuleAdapter and baseFolderSync, so both sync paths report
     * errors the same way.
     */
    val mailSyncExceptionHandler: com.meltarix.portal.core.restmail.sync.MailSyncExceptionHandler by lazy {
        com.meltarix.portal.core.restmail.sync.MailSyncExceptionHandler(crashManager)
    }
    /**
     * CommandFactory, SearchRequestExecutor, TextBodyDownloader,
     * RestMessageHeaderResponseConverter, RestMessageHeaderPersister and MailActionRequests all
     * get the sync adapter as a dagger.Lazy rather than the adapter itself.
     */
    val commandFactory: com.meltarix.portal.commands.mail.CommandFactory by lazy {
        com.meltarix.portal.commands.mail.CommandFactory(Lazy { mailSyncModuleAdapter })
    }
    val searchRequestExecutor: com.meltarix.portal.commands.mail.rest.SearchRequestExecutor by lazy {
        com.meltarix.portal.commands.mail.rest.SearchRequestExecutor(Lazy { mailSyncModuleAdapter })
    }
    val textBodyDownloader: com.meltarix.portal.commands.mail.rest.TextBodyDownloader by lazy {
        com.meltarix.portal.commands.mail.rest.TextBodyDownloader(mailRepository, Lazy { mailSyncModuleAdapter })
    }
    /**
     * Needs searchRequestExecutor and textBodyDownloader directly, and both hold a dagger.Lazy
     * back to this adapter. A direct reference would re-enter this lazy initializer on the same
     * thread, since the synchronized lock is reentrant, and recurse into a StackOverflowError. For
     * the same reason those helpers must not call get() in their own constructors.
     */
    val mailSyncModuleAdapter: com.meltarix.portal.core.MailSyncModuleAdapterImpl by lazy {
        com.meltarix.portal.core.MailSyncModuleAdapterImpl(
            application, preferences, folderRepository, featureManager, searchRequestExecutor, textBodyDownloader,
            uimInboxAdLoader, mailSyncExceptionHandler, okHttpClient, mailLoginAdapter
        )
    }
    val restMessageHeaderResponseConverter: com.meltarix.portal.android.mail.mailsync.data.RestMessageHeaderResponseConverter by lazy {
        com.meltarix.portal.android.mail.mailsync.data.RestMessageHeaderResponseConverter(Lazy { mailSyncModuleAdapter })
    }
    val trinityAttachmentConverter: com.meltarix.portal.android.mail.mailsync.data.TrinityAttachmentConverter by lazy {
        com.meltarix.portal.android.mail.mailsync.data.TrinityAttachmentConverter()
    }
    /**
     * One persister shared by baseFolderSync and smartFolderSync, so both sync paths write message
     * headers through the same converter and repository.
     */
    val restMessageHeaderPersister: com.meltarix.portal.android.mail.mailsync.operation.RestMessageHeaderPersister by lazy {
        com.meltarix.portal.android.mail.mailsync.operation.RestMessageHeaderPersister(
            restMessageHeaderResponseConverter, application, trinityAttachmentConverter, mailSyncRepository,
            Lazy { mailSyncModuleAdapter }
        )
    }
    /**
     * Shared by both folder syncs; it reads mailSyncRepository and virtualFolderRepository, the
     * same instances the syncs use.
     */
    val syncChangeSetCalculator: com.meltarix.portal.core.restmail.sync.SyncChangeSetCalculator by lazy {
        com.meltarix.portal.core.restmail.sync.SyncChangeSetCalculator(mailSyncRepository, virtualFolderRepository)
    }
    /**
     * Built by BaseFolderSyncs.create and typed as the mailsync module's FolderSync. Its arguments
     * include messageNotificationManager and commandFactory, so the first read of
     * folderSyncManager also builds the notification and command layers.
     */
    val baseFolderSync: com.meltarix.portal.android.mail.mailsync.sync.FolderSync by lazy {
        com.meltarix.portal.core.restmail.sync.BaseFolderSyncs.create(
            application, folderRepository, mailRepository, uimInboxAdLoader, inboxAdDeleter, mailSyncExceptionHandler,
            searchRequestExecutor, messageNotificationManager, commandFactory, syncChangeSetCalculator, tracker,
            featureManager, textBodyDownloader, restMessageHeaderPersister, pushProblemTracker, crashManager, preferences
        )
    }
    /**
     * The two network commands are built inline here and belong to this sync alone; reading this
     * property builds mailSyncModuleAdapter directly if it does not exist yet.
     */
    val smartFolderSync: com.meltarix.portal.android.mail.mailsync.sync.SmartFolderSync by lazy {
        com.meltarix.portal.android.mail.mailsync.sync.SmartFolderSync.create(
            application, mailSyncRepository, syncChangeSetCalculator, tracker, virtualFolderRepository,
            restMessageHeaderPersister, mailSyncModuleAdapter,
            com.meltarix.portal.android.mail.mailsync.network.DownloadSmartFolderMessagesHeadersCommand(mailSyncModuleAdapter),
            com.meltarix.portal.android.mail.mailsync.network.GetSmartFolderMessageIdsCommand(mailSyncModuleAdapter)
        )
    }

    /** The entry point of the mail sync: sync a folder, load more, fetch the folder list. */
    val folderSyncManager: com.meltarix.portal.core.restmail.sync.FolderSyncManager by lazy {
        // Combines baseFolderSync and smartFolderSync with the sync adapter; mailListModuleAdapter
        // reaches it only through a lambda, so the sync graph waits until that lambda is called.
        com.meltarix.portal.core.restmail.sync.FolderSyncManager(
            preferences, baseFolderSync, smartFolderSync, mailSyncModuleAdapter, virtualFolderRepository,
            backgroundDispatcher
        )
    }

    // endregion

    // region mailview
    // mailview: attachments, cloud, PGP, smart actions
    val mailPgpModulePlugin: com.meltarix.portal.core.MailPgpModulePlugin by lazy {
        // mailActionRequests is declared further down in this region; the forward reference
        // resolves because both are lazy.
        com.meltarix.portal.core.MailPgpModulePlugin(preferences, mailActionRequests, okHttpClient)
    }
    /**
     * One communicator shared by saveAttachmentToFile, every PgpInviteDelegate and
     * inlineAttachmentDownloader, all downloading through mailActionRequests and okHttpClient.
     */
    val attachmentCommunicator: com.meltarix.portal.ui.attachment.AttachmentCommunicator by lazy {
        com.meltarix.portal.ui.attachment.AttachmentCommunicator(mailActionRequests, okHttpClient)
    }
    val saveAttachmentToFile: com.meltarix.portal.ui.attachment.preview.SaveAttachmentToFile by lazy {
        com.meltarix.portal.ui.attachment.preview.SaveAttachmentToFile(
            application, attachmentRepository, preferences, attachmentCommunicator
        )
    }
    /**
     * Shares mailActionRequests and okHttpClient with the PGP plugin and attachment communicator
     * above.
     */
    val smartActionsService: com.meltarix.portal.core.SmartActionsService by lazy {
        com.meltarix.portal.core.SmartActionsService(mailActionRequests, okHttpClient)
    }
    /** One per mail view model. */
    fun createPgpBodyDelegate(mailId: Long): com.meltarix.portal.ui.maildetails.PgpBodyDelegate =
        com.meltarix.portal.ui.maildetails.PgpBodyDelegate(mailId, mailProviderClient)
    /** One per mail view model. */
    fun createPgpInviteDelegate(mailId: Long): com.meltarix.portal.ui.maildetails.PgpInviteDelegate =
        com.meltarix.portal.ui.maildetails.PgpInviteDelegate(application, mailId, attachmentRepository, attachmentCommunicator)

    // mailview: mail, body, actions
    val connectivityManagerWrapper: com.meltarix.portal.android.mail.operationqueue.helper.ConnectivityManagerWrapper by lazy {
        // One wrapper shared by mailBodyDownloader and each mail view model.
        com.meltarix.portal.android.mail.operationqueue.helper.ConnectivityManagerWrapper(application)
    }
    /**
     * A single command executor reused by every mail view model, which each
     * createMailViewFragmentViewModel call passes in.
     */
    val rxCommandExecutor: com.meltarix.portal.android.lib.commands.RxCommandExecutor by lazy {
        com.meltarix.portal.android.lib.commands.RxCommandExecutor()
    }
    /**
     * The PGP plugin, attachment communicator, smart actions, command enqueuer, body downloader
     * and unsubscribe provider all share this instance. It reaches the sync adapter through Lazy,
     * so building it does not force the whole sync adapter.
     */
    val mailActionRequests: com.meltarix.portal.commands.mail.rest.MailActionRequests by lazy {
        com.meltarix.portal.commands.mail.rest.MailActionRequests(Lazy { mailSyncModuleAdapter }, okHttpClient)
    }
    val persistentCommandEnqueuer: com.meltarix.portal.service.PersistentCommandEnqueuer by lazy {
        com.meltarix.portal.service.PersistentCommandEnqueuer(mailProviderClient, mailRepository, folderRepository, mailActionRequests)
    }
    /**
     * Depends on smartHeaderTypeProvider from the main-screen region and, through it, on
     * virtualFolderRepository.
     */
    val mailViewItemConverter: com.meltarix.portal.ui.maildetails.MailViewItemConverter by lazy {
        com.meltarix.portal.ui.maildetails.MailViewItemConverter(smartHeaderTypeProvider)
    }
    val mailBodyDownloader: com.meltarix.portal.ui.maildetails.MailBodyDownloader by lazy {
        com.meltarix.portal.ui.maildetails.MailBodyDownloader(
            application, mailProviderClient, mailActionRequests, connectivityManagerWrapper
        )
    }
    val externalContentManager: com.meltarix.portal.ui.maildetails.ExternalContentManager by lazy {
        com.meltarix.portal.ui.maildetails.ExternalContentManager(preferences)
    }
    /**
     * inlineResourceConverter and inlineAttachmentDownloader both use attachmentRepository, so
     * file URIs the downloader records are visible to the converter through the same repository.
     */
    val inlineResourceConverter: com.meltarix.portal.ui.maildetails.InlineResourceConverter by lazy {
        com.meltarix.portal.ui.maildetails.InlineResourceConverter(application, attachmentRepository)
    }
    /**
     * One downloader serves every mail view model; downloadInlineAttachments takes the mail id per
     * call and the class keeps no per-mail fields.
     */
    val inlineAttachmentDownloader: com.meltarix.portal.helper.InlineAttachmentDownloader by lazy {
        com.meltarix.portal.helper.InlineAttachmentDownloader(application, attachmentRepository, attachmentCommunicator)
    }
    val mailPrinter: com.meltarix.portal.ui.maildetails.MailPrinter by lazy { com.meltarix.portal.ui.maildetails.MailPrinter() }
    /**
     * Sends through the shared mailActionRequests, like the other mail-view actions.
     */
    val newsletterUnsubscribeCommandProvider: com.meltarix.portal.ui.maildetails.NewsletterUnsubscribeCommandProvider by lazy {
        com.meltarix.portal.ui.maildetails.NewsletterUnsubscribeCommandProvider(application, mailActionRequests)
    }

    /** The mail view's view model for one mail, opened from [folder]; one per mail view screen. */
    fun createMailViewFragmentViewModel(
        mailId: Long,
        folder: com.meltarix.portal.model.Folder?
    ): com.meltarix.portal.ui.maildetails.MailViewFragmentViewModel =
        com.meltarix.portal.ui.maildetails.MailViewFragmentViewModel(
            mailId,
            mailModuleTracker,
            persistentCommandEnqueuer,
            mailProviderClient,
            inboxAdDao,
            mailViewItemConverter,
            preferences,
            rxCommandExecutor,
            mailBodyDownloader,
            externalContentManager,
            connectivityManagerWrapper,
            inlineResourceConverter,
            createPgpInviteDelegate(mailId),
            createPgpBodyDelegate(mailId),
            inlineAttachmentDownloader,
            folderHelperWrapper,
            mailPrinter,
            newsletterUnsubscribeCommandProvider,
            attachmentRepository,
            smartInboxPermissionStore,
            folder,
            mailRepository,
            trackingModulePlugin,
            saveAttachmentToFile,
            crashManager,
            smartActionsService,
            folderRepository
        )

    // endregion

    // region mainscreen

    val navigationDrawerManager: com.meltarix.portal.navigationDrawer.NavigationDrawerManager by lazy {
        // Receives the same featureManager and backgroundDispatcher as the rest of the main
        // screen.
        com.meltarix.portal.navigationDrawer.NavigationDrawerManager(preferences, featureManager, backgroundDispatcher)
    }
    /**
     * Made through MainFragmentViewModelFactory_Factory.newInstance; the argument order must match
     * its parameters.
     */
    val mainFragmentViewModelFactory: com.meltarix.portal.ui.main.MainFragmentViewModelFactory by lazy {
        com.meltarix.portal.ui.main.MainFragmentViewModelFactory_Factory.newInstance(
            preferences, folderHelperWrapper, featureManager, navigationDrawerManager
        )
    }
    /**
     * No-argument helper shared by mailModuleTracker and navigationDrawerFolderProvider.
     */
    val categoryNavigationHelper: com.meltarix.portal.ui.maillist.view.CategoryNavigationHelper by lazy {
        com.meltarix.portal.ui.maillist.view.CategoryNavigationHelper()
    }
    val navigationDrawerFolderProvider: com.meltarix.portal.navigationDrawer.NavigationDrawerFolderProvider by lazy {
        com.meltarix.portal.navigationDrawer.NavigationDrawerFolderProvider(application, mailDatabase, preferences, categoryNavigationHelper)
    }
    val restUiController: com.meltarix.portal.adapter.RestUiController by lazy {
        com.meltarix.portal.adapter.RestUiController(inboxAdDao)
    }
    /**
     * Pulls customTabsLauncher from the login region and inboxAdRoomDatabase from the data region;
     * both are resolved lazily on first read.
     */
    val mailListClickExecutor: com.meltarix.portal.ui.maillist.viewmodel.MailListClickExecutor by lazy {
        com.meltarix.portal.ui.maillist.viewmodel.MailListClickExecutor(
            backgroundDispatcher, tracker, inboxAdRoomDatabase, restUiController, virtualFolderRepository, folderRepository,
            customTabsLauncher
        )
    }
    /**
     * The two lambdas defer folderSyncManager and mailListClickExecutor: each call reads the lazy
     * property, so the first call builds it and later calls return the same instance. Because
     * gradleModuleInitializer reads mailListModuleAdapter, passing them directly would make
     * building the initializer also build both folder syncs and the notification manager.
     */
    val mailListModuleAdapter: com.meltarix.portal.ui.maillist.MailListModuleAdapterImpl by lazy {
        com.meltarix.portal.ui.maillist.MailListModuleAdapterImpl(
            mailDatabase, inboxAdDao, preferences, { folderSyncManager }, { mailListClickExecutor }, mailModuleTracker,
            backgroundDispatcher
        )
    }
    val coCosConfigModuleAdapter: com.meltarix.portal.ui.maillist.CoCosConfigModuleAdapterImpl by lazy {
        com.meltarix.portal.ui.maillist.CoCosConfigModuleAdapterImpl(featureManager)
    }
    val featureManagerModuleAdapter: com.meltarix.portal.mail.maillist.FeatureManagerModuleAdapter by lazy {
        com.meltarix.portal.mail.maillist.FeatureManagerModuleAdapter(featureManager)
    }
    /**
     * Shared by smartInboxHeaderViewModelFactory and every mail view model, so both see the same
     * stored permission state.
     */
    val smartInboxPermissionStore: com.meltarix.portal.ui.smartinbox.SmartInboxPermissionStore by lazy {
        com.meltarix.portal.ui.smartinbox.SmartInboxPermissionStore(application)
    }
    val smartInboxViewCounter: com.meltarix.portal.smartinbox.SmartInboxViewCounter by lazy {
        com.meltarix.portal.smartinbox.SmartInboxViewCounter(application)
    }
    /**
     * Made through its _Factory.newInstance; the parameter order must match that factory.
     */
    val smartInboxHeaderViewModelFactory: com.meltarix.portal.smartinbox.ui.SmartInboxHeaderViewModelFactory by lazy {
        com.meltarix.portal.smartinbox.ui.SmartInboxHeaderViewModelFactory_Factory.newInstance(
            smartInboxPermissionStore, preferences, featureManager, backgroundDispatcher, mailModuleTracker
        )
    }
    val smartHeaderTypeProvider: com.meltarix.portal.smartinbox.SmartHeaderTypeProvider by lazy {
        com.meltarix.portal.smartinbox.SmartHeaderTypeProvider(virtualFolderRepository)
    }
    /**
     * One helper shared by permissionPlayOutLogicViewModelFactory and
     * PermissionPlayOutProgressFragment.
     */
    val permissionPlayOutHelper: com.meltarix.portal.ui.permissionPlayOut.PermissionPlayOutHelper by lazy {
        com.meltarix.portal.ui.permissionPlayOut.PermissionPlayOutHelper(application, okHttpClient)
    }
    val permissionPlayOutLogicViewModelFactory: com.meltarix.portal.ui.permissionPlayOut.PermissionPlayOutLogicViewModelFactory by lazy {
        com.meltarix.portal.ui.permissionPlayOut.PermissionPlayOutLogicViewModelFactory(
            permissionPlayOutHelper, preferences, backgroundDispatcher
        )
    }

    /**
     * Each call makes a new members injector, but every Provider reads a lazy property on get(),
     * so the fragment receives the component's shared instances rather than new ones.
     */
    fun inject(fragment: com.meltarix.portal.smartinbox.ui.SmartInboxHeaderFragment) {
        com.meltarix.portal.smartinbox.ui.SmartInboxHeaderFragment_MembersInjector.create(
            Provider { mailModuleTracker }, Provider { smartInboxViewCounter }, Provider { smartInboxHeaderViewModelFactory },
            Provider { newsletterOriginTracker }
        ).injectMembers(fragment)
    }

    /**
     * Same four Providers in the same order as for SmartInboxHeaderFragment, through this
     * fragment's own injector class.
     */
    fun inject(fragment: com.meltarix.portal.smartinbox.ui.ActionableSmartInboxHeaderFragment) {
        com.meltarix.portal.smartinbox.ui.ActionableSmartInboxHeaderFragment_MembersInjector.create(
            Provider { mailModuleTracker }, Provider { smartInboxViewCounter }, Provider { smartInboxHeaderViewModelFactory },
            Provider { newsletterOriginTracker }
        ).injectMembers(fragment)
    }

    /**
     * Adds preferences as a fifth Provider; the order must match the injector's create parameters.
     */
    fun inject(fragment: com.meltarix.portal.smartinbox.newsletter.teaser.NewsletterTeaserSmartViewFragment) {
        com.meltarix.portal.smartinbox.newsletter.teaser.NewsletterTeaserSmartViewFragment_MembersInjector.create(
            Provider { mailModuleTracker }, Provider { smartInboxViewCounter }, Provider { smartInboxHeaderViewModelFactory },
            Provider { newsletterOriginTracker }, Provider { preferences }
        ).injectMembers(fragment)
    }

    /**
     * Assigns fields directly, with no injector class; both values are the shared lazy instances.
     */
    fun inject(fragment: com.meltarix.portal.ui.permissionPlayOut.PermissionPlayOutLogicFragment) {
        fragment.viewModelFactory = permissionPlayOutLogicViewModelFactory
        fragment.tracker = tracker
    }

    /**
     * Internal, so only code within this module can inject the progress fragment.
     */
    internal fun inject(fragment: com.meltarix.portal.ui.permissionPlayOut.PermissionPlayOutProgressFragment) {
        fragment.permissionPlayOutHelper = permissionPlayOutHelper
    }

    // endregion

    // region notifications

    init {
        // Runs during construction in declaration order with the property initializers. It touches
        // only the constructor's application, because the lazy delegates of properties declared
        // below are not assigned yet and reading one here would throw.
        BaseNotificationBuilder.createNotificationChannels(application)
    }

    /**
     * One builder shared by messageNotificationBuilder and messageNotificationManager.
     */
    val baseNotificationBuilder: BaseNotificationBuilder by lazy { BaseNotificationBuilder() }
    val contactBadgeHelper: ContactBadgeHelper by lazy { ContactBadgeHelper(application) }
    val mailComposeStarter: MailComposeStarter by lazy { MailComposeStarter() }
    val trustedDialogAdapter: TrustedDialogAdapter by lazy { TrustedDialogAdapter(application) }
    /**
     * Wraps trustedDialogAdapter, the same instance gradleModuleInitializer receives.
     */
    val trustedDialogRepo: TrustedDialogRepo by lazy { TrustedDialogRepo(trustedDialogAdapter) }
    val messageNotificationBuilder: MessageNotificationBuilder by lazy {
        MessageNotificationBuilder(
            application, contactBadgeHelper, mailComposeStarter, trustedDialogRepo, baseNotificationBuilder,
            featureManager, virtualFolderRepository
        )
    }
    /**
     * Read by baseFolderSync, so building the folder sync also builds this notification manager
     * and its message builder.
     */
    val messageNotificationManager: MessageNotificationManager by lazy {
        MessageNotificationManager(application, messageNotificationBuilder, baseNotificationBuilder, mailRepository)
    }
    val launcherBadge: LauncherBadge by lazy { LauncherBadge(application) }
    val expeditedWorkerHelper: ExpeditedWorkerHelper by lazy { ExpeditedWorkerHelper(application) }

    // endregion

    // region login

    val mailLoginAdapter: MailLoginAdapter by lazy {
        // accountDao() is fetched once here. mailSyncModuleAdapter, gradleModuleInitializer,
        // accountCleanupHelper, installReferrerHelper, the login view model factory and
        // WebLoginMainActivity all use this one adapter.
        MailLoginAdapter(application, preferences, configUpdater, featureManager, crashManager, mailDatabase.accountDao())
    }
    val loginModulePreferences: LoginModulePreferences by lazy { LoginModulePreferences(application) }
    val accountCleanupHelper: AccountCleanupHelper by lazy { AccountCleanupHelper(mailLoginAdapter) }
    val installReferrerHelper: InstallReferrerHelper by lazy { InstallReferrerHelper(mailLoginAdapter, loginModulePreferences) }
    val forceAppUpdateHelper: ForceAppUpdateHelper by lazy { ForceAppUpdateHelper() }
    /**
     * Shared by the web login screen and mailListClickExecutor.
     */
    val customTabsLauncher: CustomTabsLauncher by lazy { CustomTabsLauncher() }
    /**
     * One instance given to every BaseActivity, GeneralSettingsActivity and, through Lazy,
     * gradleModuleInitializer.
     */
    val logoutEventManager: LogoutEventManager by lazy { LogoutEventManager() }
    val loginActivityViewModelFactory: LoginActivityViewModelFactory by lazy {
        LoginActivityViewModelFactory_Factory.newInstance(
            reachTracker, mailLoginAdapter, loginModulePreferences, accountCleanupHelper, installReferrerHelper
        )
    }

    /**
     * Fills the BaseActivity fields first, then the four web-login fields; WebLoginMainActivity is
     * passed to injectBaseActivity as a BaseActivity.
     */
    fun inject(activity: WebLoginMainActivity) {
        injectBaseActivity(activity)
        WebLoginMainActivity_MembersInjector.injectLoginModuleAdapter(activity, mailLoginAdapter)
        WebLoginMainActivity_MembersInjector.injectLoginPreferences(activity, loginModulePreferences)
        WebLoginMainActivity_MembersInjector.injectCustomTabsLauncher(activity, customTabsLauncher)
        WebLoginMainActivity_MembersInjector.injectForceAppUpdateHelper(activity, forceAppUpdateHelper)
    }

    // endregion

    // region securityverification

    val securityVerificationModuleAdapter: SecurityVerificationModuleAdapterImpl by lazy {
        SecurityVerificationModuleAdapterImpl(application, okHttpClient, accountManager)
    }

    // endregion

    // region settings

    val generalSettings: GeneralSettings by lazy { GeneralSettings(application) }
    /**
     * Both deletion preference objects are also read by feedbackBuilder.
     */
    val confirmDeletePreferences: ConfirmDeletePreferences by lazy { ConfirmDeletePreferences(application) }
    val deleteDraftDialogPreferences: DeleteDraftDialogPreferences by lazy { DeleteDraftDialogPreferences(application) }
    val pinLockManager: PinLockManager by lazy { PinLockManager() }
    val userActionServiceHelper: UserActionServiceHelper by lazy { UserActionServiceHelper() }
    val newsletterWebViewAdapter: NewsletterWebViewAdapterImpl by lazy { NewsletterWebViewAdapterImpl() }
    val lottieColorsProvider: LottieColorsProviderImpl by lazy { LottieColorsProviderImpl(application) }

    /**
     * Sets the fifteen fields common to every BaseActivity from the shared lazy instances; reading
     * them here builds any not yet made, including featureManager and configUpdater.
     */
    fun injectBaseActivity(activity: BaseActivity) {
        BaseActivity_MembersInjector.injectTrackerHelper(activity, tracker)
        BaseActivity_MembersInjector.injectPreferences(activity, preferences)
        BaseActivity_MembersInjector.injectLauncherBadge(activity, launcherBadge)
        BaseActivity_MembersInjector.injectPayMailManager(activity, payMailManager)
        BaseActivity_MembersInjector.injectBillingUserInventory(activity, billingUserInventory)
        BaseActivity_MembersInjector.injectReachTracker(activity, reachTracker)
        BaseActivity_MembersInjector.injectPinLockManager(activity, pinLockManager)
        BaseActivity_MembersInjector.injectCrashManager(activity, crashManager)
        BaseActivity_MembersInjector.injectConsentStatusProvider(activity, consentStatusProvider)
        BaseActivity_MembersInjector.injectDeviceInfoHelper(activity, deviceInfoHelper)
        BaseActivity_MembersInjector.injectUserActionServiceHelper(activity, userActionServiceHelper)
        BaseActivity_MembersInjector.injectLogoutEventManager(activity, logoutEventManager)
        BaseActivity_MembersInjector.injectConfigUpdater(activity, configUpdater)
        BaseActivity_MembersInjector.injectForceAppUpdateHelper(activity, forceAppUpdateHelper)
        BaseActivity_MembersInjector.injectFeatureManager(activity, featureManager)
    }

    /**
     * Does not call injectBaseActivity; instead it passes the same fifteen dependencies as
     * Providers in the injector's order, then eleven debug modules. The shared ones resolve to the
     * component's instances, but each debug Provider constructs a new module object on every
     * get().
     */
    fun inject(activity: GeneralSettingsActivity) {
        GeneralSettingsActivity_MembersInjector.create(
            Provider { tracker },
            Provider { preferences },
            Provider { launcherBadge },
            Provider { payMailManager },
            Provider { billingUserInventory },
            Provider { reachTracker },
            Provider { pinLockManager },
            Provider { crashManager },
            Provider { consentStatusProvider },
            Provider { deviceInfoHelper },
            Provider { userActionServiceHelper },
            Provider { logoutEventManager },
            Provider { configUpdater },
            Provider { forceAppUpdateHelper },
            Provider { featureManager },
            Provider { JobsModule() },
            Provider { AdvertisementModule() },
            Provider { Swipe2UpsellModule() },
            Provider { BadgesModule() },
            Provider { OneInboxModule() },
            Provider { RatingTypeModule() },
            Provider { AppSettingsModule() },
            Provider { NewsletterModule() },
            Provider { LoginWizardModule() },
            Provider { DebugTracking2Module() },
            Provider { OtherModule() },
        ).injectMembers(activity)
    }

    // endregion
}
