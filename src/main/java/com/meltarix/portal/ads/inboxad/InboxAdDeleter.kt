package com.meltarix.portal.ads.inboxad

import com.meltarix.portal.account.Account
import com.meltarix.portal.model.Folder

/**
 * Stand-in for the inbox ad cleanup (not the real ad service): as the stand-in ad loader never
 * loads ads, no ad can expire and nothing is deleted.
 */
class InboxAdDeleter {

    fun deleteExpiredInboxAdsBlocking(account: Account?, folder: Folder.ImapFolder) = Unit
}
