package com.meltarix.portal.ads.inboxad

import com.meltarix.portal.account.Account
import com.meltarix.portal.model.Folder

/**
 * Stand-in for the inbox ad loader (not the real ad server): there is no ad server here, so no
 * inbox ads are ever loaded and the mail lists hold mails only.
 */
class UimInboxAdLoader {

    /** Would load the account's inbox ads for every folder; the stand-in loads none. */
    fun retrieveInboxAdsForAllFolders(account: Account?) = Unit

    /** Would load the account's inbox ads for folders of one type; the stand-in loads none. */
    fun retrieveInboxAdsForFolderType(account: Account?, folderType: Int) = Unit

    /** Would place the account's inbox ads into the folder's list; the stand-in has none. */
    fun updateInboxAds(account: Account?, folder: Folder.ImapFolder) = Unit
}
