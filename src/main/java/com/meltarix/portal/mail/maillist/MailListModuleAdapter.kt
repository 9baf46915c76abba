package com.meltarix.portal.mail.maillist

import android.app.Activity
import android.view.View

import com.meltarix.portal.android.mail.tracking.TrackingData
import com.meltarix.portal.mail.maillist.data.MailListContentItem
import com.meltarix.portal.model.Folder
import com.meltarix.portal.ui.maillist.viewmodel.MailFilter

import kotlinx.coroutines.flow.Flow

/**
 * What the mail list module asks of the app: the items of a folder, its sync, the opening of an
 * item and the tracking of visible items.
 */
interface MailListModuleAdapter {

    /** The folder's items (mails, and inbox ads in an inbox), newest first, kept up to date. */
    fun getMailListItems(accountId: Long, folder: Folder, folderType: Int, filters: Set<MailFilter>): Flow<List<MailListContentItem>>

    /** Starts a sync of the folder with the server; the result reaches the items' flow. */
    fun syncFolder(accountId: Long, folder: Folder)

    /** Loads the next older mails of the folder from the server; returns when they are stored. */
    suspend fun loadMore(accountId: Long, folder: Folder)

    fun openItem(item: MailListContentItem, activity: Activity, filters: Set<MailFilter>, snackbarContainer: View?, folderType: Int)

    fun trackVisibleItem(trackingData: TrackingData)
}
