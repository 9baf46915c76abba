package com.meltarix.portal.ui.maillist

import android.app.Activity
import android.content.Intent
import android.view.View

import com.meltarix.portal.adapter.RestUiController
import com.meltarix.portal.android.database.room.dao.InboxAdDao
import com.meltarix.portal.android.database.room.entities.InboxAdData
import com.meltarix.portal.android.mail.tracking.Tracker
import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.mail.maillist.data.MailListContentItem
import com.meltarix.portal.model.Folder
import com.meltarix.portal.ui.maildetails.MailViewActivity
import com.meltarix.portal.ui.maillist.viewmodel.MailFilter
import com.meltarix.portal.util.OpenedFrom

/**
 * Opens what a click on a mail list row asks for. The shared steps (open the mail view, open the
 * news, read and mark an inbox ad) are given here.
 */
interface MailListItemClickExecutor {

    /**
     * Each implementation decides what a row opens. The default methods below are the steps they
     * share.
     */
    fun openItem(
        mailListMailItem: MailListContentItem,
        activity: Activity,
        mailFilter: Set<MailFilter>,
        snackbarContainer: View?,
        folderType: Int
    )

    /**
     * Starts the mail view for the clicked mail in [folder]; [filter] holds the names of the
     * list's filters, so paging in the mail view keeps to the same mails.
     */
    fun openMailView(
        activity: Activity,
        accountId: Long,
        mailListMailItem: MailListContentItem,
        folder: Folder,
        filter: ArrayList<String>
    ) {
        // The mail view reads these extras. The filter names let paging in the mail view keep to
        // the same filtered mails.
        val intent = Intent(activity, MailViewActivity::class.java).apply {
            putExtra(EXTRA_CLICKED_MAIL_ID, mailListMailItem.id)
            putExtra(EXTRA_ACCOUNT_ID, accountId)
            putExtra(EXTRA_FOLDER, folder)
            putExtra(EXTRA_SECTION_OF_ORIGIN, OpenedFrom.MAIL_LIST.value)
            putStringArrayListExtra(EXTRA_MAIL_FILTER, filter)
        }
        // Started from the given activity, so the mail view opens in its task.
        activity.startActivity(intent)
    }

    fun openNews(activity: Activity, newsActivityIntent: Intent) {
        activity.startActivity(newsActivityIntent)
    }

    /** The stored inbox ad with this uuid; null for no uuid or an unknown one. Reads on the calling thread. */
    fun loadInboxAd(adId: String?, inboxAdDao: InboxAdDao): InboxAdData? =
        adId?.let { inboxAdDao.getInboxAdByUuidBlocking(it) }

    /**
     * Marks the clicked ad as read through [readStateController] and tracks the click through
     * [clickController] for the ad's account. Runs on the calling thread.
     */
    fun markInboxAdRead(
        inboxAd: InboxAdData,
        readStateController: RestUiController,
        clickController: RestUiController,
        tracker: Tracker
    ) {
        // Marked read first, so the ad counts as read even when the click is not tracked.
        readStateController.markInboxAdAsRead(inboxAd)
        // When the ad's account is no longer known, the click goes untracked and no error is
        // raised.
        val accountId = ComponentProvider.getApplicationComponent().preferences.getAccount(inboxAd.accountUuid)?.id ?: return
        clickController.trackInboxAdClick(inboxAd, accountId, tracker)
    }

    companion object {
        /**
         * The key strings must match what MailViewActivity reads. Changing one means changing both
         * sides.
         */
        const val EXTRA_CLICKED_MAIL_ID = "MailViewActivity.ClickedMailId"
        const val EXTRA_ACCOUNT_ID = "MailViewActivity.AccountId"
        const val EXTRA_FOLDER = "MailViewActivity.Folder"
        const val EXTRA_SECTION_OF_ORIGIN = "MailViewActivity.SECTION_OF_ORIGIN"
        const val EXTRA_MAIL_FILTER = "MailViewActivity.MailFilter"
    }
}
