package com.meltarix.portal

import com.meltarix.android.pgp.PgpModule
import com.meltarix.portal.android.mail.account.AccountModule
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
import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.mail.maillist.MailListModule
import com.meltarix.portal.network.ServerSettings
import com.meltarix.portal.newsletter.NewsletterWebViewModule
import com.meltarix.portal.stubs.StubServer
import com.meltarix.portal.ui.HostActivity

import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app starts as the README's start command starts it, and each module holds what the initializer hands it. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startHandsEachModuleItsDependencies() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MailApplication)
        StubServer().start().use { server ->
            ServerSettings.setBaseUrl(app, server.baseUrl)
            Robolectric.buildActivity(HostActivity::class.java).setup()
        }
        val c = ComponentProvider.getApplicationComponent()

        assertSame(c.preferences, AccountModule.preferences)
        assertSame(c.trackingModulePlugin, TrackingModule.plugin)
        assertSame(c.tracking2Adapter, Tracking2Module.adapter)
        assertSame(c.authenticationModuleAdapter, AuthenticationModule.adapter)
        assertSame(c.okHttpClient, AuthenticationModule.okHttpClient)
        assertSame(c.nonRedirectOkHttpClient, AuthenticationModule.nonRedirectOkHttpClient)
        assertSame(c.preferences, AuthenticationModule.preferences)
        assertSame(c.okHttpClient, EmigDomainsModule.okHttpClient)
        assertSame(c.mailDraftSyncModuleAdapter, DraftSyncModule.adapter)
        assertSame(c.mailOutboxSyncModuleAdapter, OutboxSyncModule.adapter)
        assertSame(c.mailComposeModulePlugin, ComposeModule.plugin)
        assertSame(c.trackingCrashesAdapter, ComposeModule.trackingCrashesAdapter)
        assertSame(c.okHttpClient, ComposeModule.okHttpClient)
        assertSame(c.mailPgpModulePlugin, PgpModule.plugin)
        assertSame(c.mailLoginAdapter, LoginModule.adapter)
        assertSame(c.trustedDialogAdapter, TrustedDialogModule.adapter)
        assertSame(c.trackAndTraceAdapter, TrackAndTraceModule.adapter)
        assertSame(c.mailListModuleAdapter, MailListModule.adapter)
        assertSame(c.coCosConfigModuleAdapter, MailListModule.cocosConfig)
        assertSame(c.featureManagerModuleAdapter, MailListModule.featureManagerAdapter)
        assertSame(c.newsletterWebViewAdapter, NewsletterWebViewModule.adapter)
        assertSame(c.lottieColorsProvider, NewsletterWebViewModule.lottieColorsProvider)
        assertSame(c.mailSyncModuleAdapter, MailSyncModule.adapter)
        assertSame(c.okHttpClient, NetIdModule.okHttpClient)
        assertSame(c.netIdModuleAdapter, NetIdModule.adapter)
        assertSame(c.securityVerificationModuleAdapter, SecurityVerificationModule.adapter)
        assertSame(c.backgroundDispatcher, SecurityVerificationModule.dispatcher)
    }
}
