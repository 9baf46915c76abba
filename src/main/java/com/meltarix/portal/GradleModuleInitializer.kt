/*
 * Starts every feature module from one place by handing each module's static init the application
 * Context plus the adapters, HTTP clients, preferences and dispatcher that arrive through the
 * constructor. The class keeps no state of its own beyond these constructor fields, and
 * initialize() is its only entry point. It calls each module's init in the fixed order written
 * there and returns nothing, so all effects happen inside the modules' own init methods.
 */
package com.meltarix.portal

import android.content.Context

import com.meltarix.android.pgp.PgpModule
import com.meltarix.portal.account.Preferences
import com.meltarix.portal.android.mail.account.AccountModule
import com.meltarix.portal.android.mail.account.data.AccountId
import com.meltarix.portal.android.mail.compose.ComposeModule
import com.meltarix.portal.android.mail.draftsync.DraftSyncModule
import com.meltarix.portal.android.mail.emig.EmigDomainsModule
import com.meltarix.portal.android.mail.login.LoginModule
import com.meltarix.portal.android.mail.mailsync.MailSyncModule
import com.meltarix.portal.android.mail.netid.NetIdModule
import com.meltarix.portal.android.mail.outboxsync.OutboxSyncModule
import com.meltarix.portal.android.mail.trackandtrace.TrackAndTraceModule
import com.meltarix.portal.android.mail.tracking.TrackingModule
import com.meltarix.portal.android.mail.tracking2.Tracking2Module
import com.meltarix.portal.android.mail.trusteddialog.TrustedDialogModule
import com.meltarix.portal.android.securityverification.SecurityVerificationModule
import com.meltarix.portal.authentication.AuthenticationModule
import com.meltarix.portal.authentication.network.NetworkCommunicatorProvider
import com.meltarix.portal.core.MailComposeModulePlugin
import com.meltarix.portal.core.MailDraftSyncModuleAdapter
import com.meltarix.portal.core.MailOutboxSyncModuleAdapter
import com.meltarix.portal.core.MailPgpModulePlugin
import com.meltarix.portal.core.MailSyncModuleAdapterImpl
import com.meltarix.portal.core.SecurityVerificationModuleAdapterImpl
import com.meltarix.portal.gradlemoduleadapter.AuthenticationModuleAdapterImpl
import com.meltarix.portal.gradlemoduleadapter.NetIdModuleAdapterImpl
import com.meltarix.portal.mail.maillist.FeatureManagerModuleAdapter
import com.meltarix.portal.mail.maillist.MailListModule
import com.meltarix.portal.newsletter.NewsletterWebViewModule
import com.meltarix.portal.trackandtrace.TrackAndTraceAdapter
import com.meltarix.portal.tracking.TrackingModulePlugin
import com.meltarix.portal.tracking2.Tracking2Adapter
import com.meltarix.portal.trackingcrashes.TrackingCrashesAdapterImpl
import com.meltarix.portal.trusteddialog.TrustedDialogAdapter
import com.meltarix.portal.ui.login.MailLoginAdapter
import com.meltarix.portal.ui.login.reenter.LogoutEventManager
import com.meltarix.portal.ui.maillist.CoCosConfigModuleAdapterImpl
import com.meltarix.portal.ui.maillist.MailListModuleAdapterImpl
import com.meltarix.portal.ui.newsletter.LottieColorsProviderImpl
import com.meltarix.portal.ui.newsletter.NewsletterWebViewAdapterImpl

import dagger.Lazy

import de.web.mobile.android.mail.R

import kotlinx.coroutines.CoroutineDispatcher

import okhttp3.OkHttpClient

/**
 * Both OkHttpClient parameters have the same type, so the compiler cannot catch a caller that
 * swaps okHttpClient and nonRedirectOkHttpClient. The mobileContextListener and logoutEventManager
 * parameters are dagger.Lazy, so building this class does not create those two objects.
 */
class GradleModuleInitializer(
    private val context: Context,
    private val trackingModulePlugin: TrackingModulePlugin,
    private val okHttpClient: OkHttpClient,
    private val nonRedirectOkHttpClient: OkHttpClient,
    private val mailComposeModulePlugin: MailComposeModulePlugin,
    private val mailPgpModulePlugin: MailPgpModulePlugin,
    private val mailDraftSyncModuleAdapter: MailDraftSyncModuleAdapter,
    private val mailOutboxSyncModuleAdapter: MailOutboxSyncModuleAdapter,
    private val mailSyncModuleAdapter: MailSyncModuleAdapterImpl,
    private val trackAndTraceAdapter: TrackAndTraceAdapter,
    private val mailLoginAdapter: MailLoginAdapter,
    private val trustedDialogAdapter: TrustedDialogAdapter,
    private val preferences: Preferences,
    private val mailListModuleAdapter: MailListModuleAdapterImpl,
    private val coCosConfigProvider: CoCosConfigModuleAdapterImpl,
    private val featureManagerModuleAdapter: FeatureManagerModuleAdapter,
    private val newsletterWebviewModuleAdapter: NewsletterWebViewAdapterImpl,
    private val lottieColorsProvider: LottieColorsProviderImpl,
    private val securityVerificationModuleAdapter: SecurityVerificationModuleAdapterImpl,
    private val backgroundDispatcher: CoroutineDispatcher,
    private val netIdModuleAdapter: NetIdModuleAdapterImpl,
    private val trackingCrashesAdapter: TrackingCrashesAdapterImpl,
    private val authenticationModuleAdapter: AuthenticationModuleAdapterImpl,
    private val mobileContextListener: Lazy<NetworkCommunicatorProvider.MobileContextListener>,
    private val logoutEventManager: Lazy<LogoutEventManager>,
    private val tracking2Adapter: Tracking2Adapter,
) {

    // Runs the module inits one after another on the calling thread, starting with AccountModule
    // and ending with SecurityVerificationModule. There is no guard here against a second call, so
    // calling it again runs every init again.
    fun initialize() {
        // AccountModule runs before every other module and shares the same preferences instance
        // that AuthenticationModule receives later.
        AccountModule.init(context, preferences)

        // Both tracking URLs and the agof_id value are read from string resources through context
        // each time this runs, so they follow whatever resources that context resolves.
        val brainBatchURL = context.getString(R.string.brain_batch_base_tracking_url_live)
        val einsUndEinsURL = context.getString(R.string.einsundeins_tracking_url_trop)
        TrackingModule.init(context, trackingModulePlugin, brainBatchURL, einsUndEinsURL, context.getString(R.string.agof_id))

        // Tracking2Module gets only its own adapter and none of the URLs read for TrackingModule.
        Tracking2Module.init(context, tracking2Adapter)
        // AuthenticationModule is the only module here that receives nonRedirectOkHttpClient,
        // preferences, the lazy MobileContextListener and a logout callback. It also shares
        // okHttpClient with the Emig, Compose and NetId modules.
        AuthenticationModule.init(
            context,
            authenticationModuleAdapter,
            okHttpClient,
            nonRedirectOkHttpClient,
            preferences,
            mobileContextListener,
            object : NetworkCommunicatorProvider.LogoutListener {
                // The Lazy is resolved only when a logout actually arrives, not during
                // initialize(). The accountId and reason are forwarded unchanged to
                // LogoutEventManager.
                override fun onLogoutReceived(accountId: AccountId, reason: Int) {
                    logoutEventManager.get().onLogoutReceived(accountId, reason)
                }
            }
        )
        EmigDomainsModule.init(context, okHttpClient)
        DraftSyncModule.init(context, mailDraftSyncModuleAdapter)
        OutboxSyncModule.init(context, mailOutboxSyncModuleAdapter)
        // ComposeModule is the only module given trackingCrashesAdapter, alongside its plugin and
        // the shared okHttpClient.
        ComposeModule.init(context, mailComposeModulePlugin, trackingCrashesAdapter, okHttpClient)
        PgpModule.init(context, mailPgpModulePlugin)
        LoginModule.init(context, mailLoginAdapter)
        TrustedDialogModule.init(context, trustedDialogAdapter)
        TrackAndTraceModule.init(context, trackAndTraceAdapter)
        // MailListModule takes three adapters: its own list adapter, the CoCos config provider and
        // the feature manager adapter.
        MailListModule.init(context, mailListModuleAdapter, coCosConfigProvider, featureManagerModuleAdapter)
        // The newsletter web view module receives a LottieColorsProviderImpl next to its adapter,
        // and no HTTP client.
        NewsletterWebViewModule.init(context, newsletterWebviewModuleAdapter, lottieColorsProvider)
        MailSyncModule.init(context, mailSyncModuleAdapter)
        // NetIdModule receives the shared client before its adapter, which is the reverse of the
        // argument order EmigDomainsModule and ComposeModule use.
        NetIdModule.init(context, okHttpClient, netIdModuleAdapter)
        // SecurityVerificationModule is the only module handed backgroundDispatcher.
        SecurityVerificationModule.init(context, securityVerificationModuleAdapter, backgroundDispatcher)
    }
}
