/*
 * Turns mail, folder and account facts into "key=value" labels joined by "&" and passes them to
 * the Tracker, either tied to an account or account independent. It also holds the mail currently
 * on screen in a field that any thread may read or replace.
 */
package com.meltarix.portal.android.mail.tracking

import com.meltarix.portal.account.Preferences
import com.meltarix.portal.android.lib.moduleintegrator.host.model.HostTrackerSection
import com.meltarix.portal.android.mail.mailsync.repo.VirtualFolderRepository
import com.meltarix.portal.database.repositories.FolderRepository
import com.meltarix.portal.database.repositories.MailRepository
import com.meltarix.portal.featuretoggle.FeatureManager
import com.meltarix.portal.helper.FolderHelperWrapper
import com.meltarix.portal.newsletter.tracking.NewsletterTracker
import com.meltarix.portal.tracking.MailTrackerSections
import com.meltarix.portal.tracking.TrackingModulePlugin
import com.meltarix.portal.ui.maillist.view.CategoryNavigationHelper

import kotlinx.coroutines.CoroutineDispatcher

/**
 * The mail app's tracking calls: builds each event's label from the mail, folder and account it
 * is about and hands it to the [Tracker]. It also remembers which mail is on screen.
 */
@Suppress("LongParameterList", "unused")
class MailModuleTracker(
    private val delegateTracker: Tracker,
    private val trackerModulePlugin: TrackingModulePlugin,
    private val featureManager: FeatureManager,
    private val folderHelperWrapper: FolderHelperWrapper,
    private val categoryNavigationHelper: CategoryNavigationHelper,
    private val preferences: Preferences,
    private val folderRepository: FolderRepository,
    private val virtualFolderRepository: VirtualFolderRepository,
    private val mailRepository: MailRepository,
    private val newsletterOriginTracker: NewsletterTracker.OriginTracker,
    private val backgroundDispatcher: CoroutineDispatcher,
) {

    /**
     * Volatile so that a state set on one thread is seen by readers on other threads; null means
     * no mail is shown.
     */
    @Volatile
    private var displayedMailState: DisplayedMailState? = null

    fun getDisplayedMailState(): DisplayedMailState? = displayedMailState

    fun setDisplayedMailState(state: DisplayedMailState?) {
        displayedMailState = state
    }

    /**
     * JvmOverloads lets Java callers leave out the label; on this account-based path the Tracker
     * drops the event when the account is unknown or has not allowed tracking.
     */
    @JvmOverloads
    fun callTracker(accountId: Long, section: HostTrackerSection, label: String? = null) {
        delegateTracker.callTracker(accountId, section, label)
    }

    fun trackSingleMailAction(
        section: HostTrackerSection,
        folderType: Int,
        mailId: Long,
        accountId: Long,
        additionalLabels: String,
    ) {
        // Example: folderType 1, mailId 42 and empty additionalLabels give
        // "foldertype=1&mailid=42", because labels drops the empty part.
        delegateTracker.callTracker(accountId, section, labels("foldertype=$folderType", "mailid=$mailId", additionalLabels))
    }

    fun trackingTrustedMail(
        trustedLogoId: String?,
        topicServer: String,
        section: HostTrackerSection,
        folderType: Int,
        accountId: Long,
    ) {
        // A null trustedLogoId still gives "logoid=null", since string templates print null.
        delegateTracker.callTracker(
            accountId,
            section,
            labels("logoid=$trustedLogoId", "topicserver=$topicServer", "foldertype=$folderType"),
        )
    }

    /** The mail's account is not known here, so the event is account independent. */
    fun trackingPGAMail(mailId: Long, section: HostTrackerSection) {
        delegateTracker.callAccountIndependentTracker(section, "mailid=$mailId")
    }

    fun trackingPGAMailLinkClick(trustedLogoId: String, trustedCheckId: String, mailUid: String, accountId: Long) {
        // Uses the mail uid rather than the local id, under a fixed section.
        delegateTracker.callTracker(
            accountId,
            MailTrackerSections.PGA_MAIL_LINK_CLICK,
            labels("logoid=$trustedLogoId", "checkid=$trustedCheckId", "mailuid=$mailUid"),
        )
    }

    fun onSmartHeaderClicked(folderType: Int) {
        // Sent without an account, so only the global tracking switch decides whether it goes out.
        delegateTracker.callAccountIndependentTracker(MailTrackerSections.SMART_HEADER_CLICK, "foldertype=$folderType")
    }

    /**
     * Drops empty parts before joining with "&", so no "&&" or trailing "&" appears; if every part
     * is empty the result is an empty string.
     */
    private fun labels(vararg labels: String) = labels.filter { it.isNotEmpty() }.joinToString("&")
}
