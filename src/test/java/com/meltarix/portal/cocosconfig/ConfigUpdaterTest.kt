/*
 * Checks that the config updater downloads the feature config from the stub server, parses it into
 * feature flags and stores it, so that both the shared FeatureManager and a newly built one answer
 * from it. A second test shows that activating a feature for an account needs both the global flag
 * from the config and the account's own flags.
 */
package com.meltarix.portal.cocosconfig

import com.meltarix.portal.featuretoggle.FeatureEnum
import com.meltarix.portal.featuretoggle.FeatureManager
import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.stubs.StubServerRule

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigUpdaterTest {

    private val component = ComponentProvider.getApplicationComponent()
    private val context = component.applicationContext
    @get:Rule
    val stubServer = StubServerRule()
    /**
     * A getter, so every access reads the rule's current server.
     */
    private val server get() = stubServer.server

    @Test
    fun downloadedConfigIsParsedKeptAndAnsweredByTheFeatureManager() {
        // The unknown key shows that extra entries do not break parsing.
        server.accounts.featureConfig =
            """{"oneInbox": true, "postAvise": true, "newsletterWebview": true, "netId": false, "notKnownToTheApp": 3}"""

        val features = component.configUpdater.updateConfig()

        assertTrue(features.oneInbox)
        assertTrue(features.postAviseEnabled)
        assertTrue(features.newsletterWebview)
        assertFalse(features.netId)
        // attachmentPreview is absent from the config, so it reads as false.
        assertFalse(features.attachmentPreview)
        val featureManager = component.featureManager
        assertTrue(featureManager.isFeatureEnabled(FeatureEnum.POST_AVISE))
        assertFalse(featureManager.isFeatureEnabled(FeatureEnum.ATTACHMENT_PREVIEW))
        // a new start reads the config kept on the device
        assertTrue(FeatureManager(context, component.preferences).isFeatureEnabled(FeatureEnum.ONE_INBOX))
    }

    @Test
    fun accountActivationNeedsTheGlobalFlagAndTheAccountsOwnFlags() {
        server.accounts.featureConfig = """{"oneInbox": true, "newsletterWebview": false}"""
        component.configUpdater.updateConfig()
        val featureManager = component.featureManager
        val account = component.preferences.newAccount().apply {
            isOneInboxActive = true
            setIsNewsletterWebViewActive(true)
            save(component.preferences)
        }

        // oneInbox is on globally and active for the account but not yet chosen, so it is not
        // activated.
        assertFalse(featureManager.isFeatureActivatedForAccount(account.id, FeatureEnum.ONE_INBOX))
        account.isOneInboxChosen = true
        assertTrue(featureManager.isFeatureActivatedForAccount(account.id, FeatureEnum.ONE_INBOX))
        // The account has the newsletter web view active, but the global flag is false.
        assertFalse(featureManager.isFeatureActivatedForAccount(account, FeatureEnum.NEWSLETTER_WEB_VIEW))
        // An id with no saved account is never activated.
        assertFalse(featureManager.isFeatureActivatedForAccount(-100L, FeatureEnum.ONE_INBOX))

        // A new download flips both global flags, and the same manager answers with the new values
        // without being rebuilt.
        server.accounts.featureConfig = """{"oneInbox": false, "newsletterWebview": true}"""
        component.configUpdater.updateConfig()
        assertFalse(featureManager.isFeatureActivatedForAccount(account, FeatureEnum.ONE_INBOX))
        assertTrue(featureManager.isFeatureActivatedForAccount(account, FeatureEnum.NEWSLETTER_WEB_VIEW))
    }
}
