package com.meltarix.portal.ads.inboxad

import com.meltarix.portal.account.Account
import com.meltarix.portal.model.Folder

/**
 * Stand-in for the inbox ad cleanup (not the real ad service): the stand-in ad server's ads carry
 * no expiry, so nothing is deleted.
 */
class InboxAdDeleter {

    /**
     * Returns at once and leaves every stored ad in place.
     */
    fun deleteExpiredInboxAdsBlocking(account: Account?, folder: Folder.ImapFolder) = Unit
}
