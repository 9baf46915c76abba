package com.meltarix.portal.adapter

import com.meltarix.portal.android.database.room.dao.InboxAdDao
import com.meltarix.portal.android.database.room.entities.InboxAdData
import com.meltarix.portal.android.mail.tracking.Tracker
import com.meltarix.portal.tracking.MailTrackerSections

/**
 * What the mail list does after the user acted on an inbox ad: keeps the ad's read state in the
 * ad database and reports the click.
 */
class RestUiController(private val inboxAdDao: InboxAdDao) {

    /** Stores the ad as read. */
    fun markInboxAdAsRead(inboxAd: InboxAdData) {
        // The read state is stored under the ad's uuid.
        inboxAdDao.markAsRead(inboxAd.adUuid)
    }

    /** Tracks the click on the ad for the ad's account. */
    fun trackInboxAdClick(inboxAd: InboxAdData, accountId: Long, tracker: Tracker) {
        // The ad's values go out as one query-style string, for example "...&campaignid=42".
        tracker.callTracker(
            accountId,
            MailTrackerSections.INBOX_AD_CLICK,
            "adtype=${inboxAd.messageType.text}&campaignid=${inboxAd.campaignId}"
        )
    }
}
