/*
 * Copies server-provided mobile-context values from a PacExposer onto a stored Account and reports
 * test-group changes to tracking. onMobileContextReceived looks the account up and always sets its
 * advertising and paymail status. Only for OAuth sessions does it also set the category, OneInbox
 * and newsletter web view flags, replace the test groups and save the account. It captures the
 * test-group string before these updates and compares it afterwards. On a first login it clears
 * the first-login flag instead of tracking a change.
 */
package com.meltarix.portal.network

import com.meltarix.portal.account.Account
import com.meltarix.portal.account.Preferences
import com.meltarix.portal.android.lib.rest.PacExposer
import com.meltarix.portal.android.mail.account.data.AccountId
import com.meltarix.portal.android.mail.tracking.MailModuleTracker
import com.meltarix.portal.android.mail.tracking.TrackerSection
import com.meltarix.portal.authentication.network.NetworkCommunicatorProvider
import com.meltarix.portal.authentication.network.PacsAndResolver
import com.meltarix.portal.featuretoggle.FeatureEnum
import com.meltarix.portal.featuretoggle.FeatureManager
import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.manager.OneInboxRampUpManager
import com.meltarix.portal.manager.PayMailManager

class MobileContextListener(
    private val preferences: Preferences,
    private val trackerHelper: MailModuleTracker,
    private val payMailManager: PayMailManager,
    private val oneInboxRampUpManager: OneInboxRampUpManager,
    private val featureManager: FeatureManager
) : NetworkCommunicatorProvider.MobileContextListener {

    override fun onMobileContextReceived(accountId: AccountId, pacsAndResolver: PacsAndResolver, isUsingOauth: Boolean) {
        val pacExposer = pacsAndResolver.pacExposer
        // The account must exist for this id; if getAccount returns null, the !! throws a
        // NullPointerException.
        val account = preferences.getAccount(accountId.uuid)!!
        // Read before any update so the comparison below sees the value the account had on
        // arrival.
        val oldTestgroupString = account.testgroupString
        updatePayStatus(account, pacExposer, isUsingOauth)
        if (isUsingOauth) {
            updateTrackAndTraceEnabledFlag(account, pacExposer)
            updateOrdersCategoryEnabledFlag(account, pacExposer)
            updateNewsletterCategoryEnabledFlag(account, pacExposer)
            updateSocialMediaCategoryEnabledFlag(account, pacExposer)
            updateOneInboxEnabledFlag(account)
            updateNewsletterWebViewPacData(account, pacExposer)
            updateTestgroupsAtomically(account, pacExposer)
            account.save(ComponentProvider.getApplicationComponent().preferences)
        }
        // In non-OAuth sessions the test groups are not touched, so this normally equals the old
        // value.
        val newTestgroupString = account.testgroupString
        if (account.isFirstLogin) {
            account.isFirstLogin = false
        } else if (hasTestGroupChanged(oldTestgroupString, newTestgroupString)) {
            // The tracker receives the previous test-group string, not the new one.
            trackerHelper.callTracker(
                account.getId(),
                TrackerSection.TESTGROUP_CHANGED, oldTestgroupString
            )
        }
    }

    // Status codes: 0 = unknown, 1 = enabled, 2 = disabled
    private fun updatePayStatus(account: Account, pacExposer: PacExposer, isUsingOauth: Boolean) {
        val adStatus: Int
        val paymailStatus: Int
        // With OAuth, advertising comes from its own text value: "TRUE" or "true" gives 1, "false"
        // gives 2, and null or any other text gives 0.
        if (isUsingOauth) {
            val showAdvertisingValueString = pacExposer.showAdvertising()
            adStatus = when {
                "true".equals(showAdvertisingValueString, true) -> 1
                "false".equals(showAdvertisingValueString, true) -> 2
                else -> 0
            }
            paymailStatus = if (pacExposer.isPayMail) 1 else 2
        } else {
            // Without OAuth, advertising is the inverse of paymail: a paymail account gets ad
            // status 2 and paymail status 1, any other account gets 1 and 2.
            adStatus = if (pacExposer.isPayMail) 2 else 1
            paymailStatus = if (pacExposer.isPayMail) 1 else 2
        }
        payMailManager.setAdvertisementStatus(adStatus, account)
        payMailManager.setPayMailStatus(paymailStatus, account)
    }

    /**
     * Like the other category flags, only a case-insensitive "true" turns this on; null or any
     * other text turns it off.
     */
    private fun updateTrackAndTraceEnabledFlag(account: Account, pacExposer: PacExposer) {
        account.setIsTrackAndTraceActive("true".equals(pacExposer.trackAndTraceV3IsActive, true))
    }

    private fun updateOrdersCategoryEnabledFlag(account: Account, pacExposer: PacExposer) {
        account.setOrdersCategoryActive("true".equals(pacExposer.ordersIsActive, true))
    }

    private fun updateNewsletterCategoryEnabledFlag(account: Account, pacExposer: PacExposer) {
        account.setSmartInboxNewsletterActive("true".equals(pacExposer.newslettersIsActive, true))
    }

    private fun updateSocialMediaCategoryEnabledFlag(account: Account, pacExposer: PacExposer) {
        account.setSocialMediaCategoryActive("true".equals(pacExposer.socialMediaIsActive, true))
    }

    private fun updateOneInboxEnabledFlag(account: Account) {
        account.setOneInboxActive(oneInboxRampUpManager.isOneInboxAvailableByCocos(account.uuid))
        // The used-OneInbox mark is only ever set here, never cleared, so it stays set once the
        // feature has been active.
        if (featureManager.isFeatureActivatedForAccount(account, FeatureEnum.ONE_INBOX)) {
            account.setHasUsedOneInbox()
        }
    }

    private fun updateNewsletterWebViewPacData(account: Account, pacExposer: PacExposer) {
        account.setIsNewsletterWebViewActive("true".equals(pacExposer.newsletterWebViewIsActive, true))
        // The URI is copied even when the active flag above is false.
        account.setNewsletterWebViewUri(pacExposer.newsletterWebViewUri)
    }

    fun hasTestGroupChanged(previousTestGroups: String?, currentTestGroups: String?): Boolean {
        // Null and empty count as equal, so null versus "" is no change, while "A" versus "" is.
        return (previousTestGroups ?: "") != (currentTestGroups ?: "")
    }

    private fun updateTestgroupsAtomically(account: Account, pacExposer: PacExposer) {
        // A set drops duplicates: two identical group names of "A" become the single entry {"A"}.
        val testgroups: MutableSet<String?> = HashSet()
        testgroups.add(pacExposer.socialMediaTestgroup)
        testgroups.add(pacExposer.newsletterWebViewTestGroup)
        // Empty names are dropped, so "" and "B" give {"B"}; null entries are not removed by this
        // step.
        testgroups.remove("")
        account.setTestgroups(testgroups)
    }
}
