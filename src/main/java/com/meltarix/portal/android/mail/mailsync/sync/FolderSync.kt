package com.meltarix.portal.android.mail.mailsync.sync

import com.meltarix.portal.model.Folder

/**
 * Keeps one kind of folder (real or virtual) of an account in step with the server.
 */
interface FolderSync {

    /**
     * Prepares a sync of the folder; returns whether the sync may start.
     */
    fun preSync(account: MailSyncAccount, folder: Folder): Boolean

    /**
     * Starts a sync of the folder's newest mails in the background.
     */
    fun sync(account: MailSyncAccount, folder: Folder)

    /**
     * Loads the next page of older mails of the folder, below the oldest synced one.
     */
    fun loadMore(account: MailSyncAccount, folder: Folder)
}
