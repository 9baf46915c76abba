/*
 * Backs the mail list module with the app's data. getMailListItems turns the mail database's
 * visible-mail queries into list items and, in an unfiltered inbox, merges the account's unread
 * inbox ads in at their positions. syncFolder and loadMore resolve the account's uuid through
 * Preferences and hand the work to FolderSyncManager. openItem passes clicks on to the click
 * executor, and trackVisibleItem forwards impression data to MailModuleTracker. The sync manager
 * and the click executor are supplied as functions and are called anew on each use.
 */
package com.meltarix.portal.ui.maillist

import android.app.Activity
import android.view.View

import com.meltarix.portal.account.Preferences
import com.meltarix.portal.android.database.room.MailDatabase
import com.meltarix.portal.android.database.room.dao.InboxAdDao
import com.meltarix.portal.android.database.room.entities.InboxAdData
import com.meltarix.portal.android.database.room.entities.MailListEntity
import com.meltarix.portal.android.mail.tracking.MailModuleTracker
import com.meltarix.portal.android.mail.tracking.TrackingData
import com.meltarix.portal.android.mail.types.FolderTypes
import com.meltarix.portal.core.restmail.sync.FolderSyncManager
import com.meltarix.portal.helper.FolderHelper
import com.meltarix.portal.mail.maillist.MailListModuleAdapter
import com.meltarix.portal.mail.maillist.data.MailListContentItem
import com.meltarix.portal.mail.maillist.data.MailListInboxAdItem
import com.meltarix.portal.model.Folder
import com.meltarix.portal.navigationDrawer.NavigationDrawerFolderProvider
import com.meltarix.portal.tracking.MailTrackerSections
import com.meltarix.portal.ui.maillist.viewmodel.MailFilter

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.runBlocking

/**
 * The app's side of the mail list module: mails from the mail database (with the account's inbox
 * ads in its inbox), sync through the FolderSyncManager, clicks through the click executor.
 */
class MailListModuleAdapterImpl(
    private val mailDatabase: MailDatabase,
    private val inboxAdDao: InboxAdDao,
    private val preferences: Preferences,
    private val folderSyncManager: () -> FolderSyncManager,
    private val clickExecutor: () -> MailListItemClickExecutor,
    private val mailModuleTracker: MailModuleTracker,
    private val backgroundDispatcher: CoroutineDispatcher
) : MailListModuleAdapter {

    /**
     * Needed for flatMapLatest.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    override fun getMailListItems(
        accountId: Long,
        folder: Folder,
        folderType: Int,
        filters: Set<MailFilter>
    ): Flow<List<MailListContentItem>> {
        // An active filter passes [true] for its flag and an inactive one passes [true, false].
        // With filters = {UNREAD}, the three lists are [true], [true, false] and [true, false], in
        // the order unread, attachments, starred.
        fun only(filter: MailFilter) = if (filter in filters) listOf(true) else listOf(true, false)
        val mails: Flow<List<MailListEntity>> = when (folder) {
            is Folder.VirtualFolder -> mailDatabase.mailVirtualFolderXRefDao().getVisibleMailsForVirtualFolder(
                folder.folderId, only(MailFilter.UNREAD), only(MailFilter.ATTACHMENTS), only(MailFilter.STARRED)
            )
            is Folder.ImapFolder -> {
                // The unified inbox id stands for the folders of all unified inbox types, read as
                // a flow so the list follows folder changes.
                val folderIds = if (folder.folderId == FolderTypes.UNIFIED_INBOX_FOLDER_ID) {
                    mailDatabase.folderDao().getFolderIdsForTypes(FolderTypes.UNIFIED_INBOX_FOLDERS.toList())
                } else {
                    flowOf(listOf(folder.folderId))
                }
                // Equal id lists do not restart the query, and a new list cancels the previous
                // folder query.
                folderIds.distinctUntilChanged().flatMapLatest {
                    mailDatabase.mailDao().getVisibleMailsForFolders(
                        it, only(MailFilter.UNREAD), only(MailFilter.ATTACHMENTS), only(MailFilter.STARRED)
                    )
                }
            }
            else -> flowOf(emptyList())
        }
        // Emits again whenever the mails or the ads change; flowOn moves the mapping and withAds,
        // with its database reads, onto backgroundDispatcher.
        return mails.combine(inboxAdDao.getInboxAds()) { entities, ads ->
            val items: List<MailListContentItem> = entities.map { toItem(it) }
            // Inbox ads are shown in the account's inbox only, and only without filters.
            if (folderType == FolderTypes.FOLDER_TYPE_INBOX && filters.isEmpty()) {
                withAds(accountId, folder, items, ads)
            } else {
                items
            }
        }.flowOn(backgroundDispatcher)
    }

    /**
     * For the unified account the folder argument is not used; each account's default folder is
     * synced instead.
     */
    override fun syncFolder(accountId: Long, folder: Folder) {
        // All accounts: each account's inbox, once its folder list is fetched.
        if (accountId == NavigationDrawerFolderProvider.UNIFIED_ACCOUNT_ID) return preferences.accounts.forEach {
            // Blocks the calling thread until the folder list sync returns, so the default folder
            // is known before its sync starts.
            runBlocking { folderSyncManager().syncFolderList(it.uuid) }
            folderSyncManager().sync(it.uuid, FolderHelper.getDefaultFolder(it.id))
        }
        // An unknown account id syncs nothing.
        val account = preferences.getAccount(accountId) ?: return
        folderSyncManager().sync(account.uuid, folder)
    }

    override suspend fun loadMore(accountId: Long, folder: Folder) {
        // An unknown account id loads nothing.
        val account = preferences.getAccount(accountId) ?: return
        folderSyncManager().loadMore(account.uuid, folder)
    }

    override fun openItem(
        item: MailListContentItem,
        activity: Activity,
        filters: Set<MailFilter>,
        snackbarContainer: View?,
        folderType: Int
    ) {
        // The executor function is called on each click.
        clickExecutor().openItem(item, activity, filters, snackbarContainer, folderType)
    }

    override fun trackVisibleItem(trackingData: TrackingData) {
        // PGA mails are tracked in the PGA_MAILLIST section; ad impressions go to INBOX_AD_VIEW
        // for their account, with the ad type as an adtype= parameter.
        when (trackingData) {
            is TrackingData.PGAMailData -> mailModuleTracker.trackingPGAMail(trackingData.mailId, MailTrackerSections.PGA_MAILLIST)
            is TrackingData.InboxAdImpression -> mailModuleTracker.callTracker(
                trackingData.accountId, MailTrackerSections.INBOX_AD_VIEW, "adtype=${trackingData.adType}"
            )
        }
    }

    private fun toItem(entity: MailListEntity): MailListContentItem {
        val mail = entity.mail
        // The sender falls back to the From address, then to an empty string. The trusted logo is
        // kept only for trusted mails, while the check id is always kept.
        return MailListContentItem(
            id = mail.id,
            uuid = mail.remoteMailUid,
            accountId = mail.accountId,
            folderId = mail.folderId,
            mailType = mail.accountDataType,
            sender = mail.sender ?: mail.emailFrom.orEmpty(),
            subject = mail.subject.orEmpty(),
            preview = mail.preview,
            date = mail.entrySentDate,
            isUnread = mail.unread,
            hasAttachments = mail.hasAttachments,
            isStarred = mail.starred,
            trustedLogoId = mail.trustedLogoId.takeIf { mail.isTrusted },
            trustedCheckId = mail.trustedCheckId
        )
    }

    /** Places each unread ad of the account at its position in the list. */
    private fun withAds(accountId: Long, folder: Folder, items: List<MailListContentItem>, ads: List<InboxAdData>): List<MailListContentItem> {
        // Without a matching account the list is returned without ads.
        val account = preferences.getAccount(accountId) ?: return items
        val result = items.toMutableList()
        // Only the account's unread ads are placed. Each one gets the id of the stored mail with
        // the same remote uid, or -1 when there is none.
        ads.filter { it.accountUuid == account.uuid && !it.isRead }.forEach { ad ->
            val item = MailListInboxAdItem(
                id = mailDatabase.mailDao().getMailByRemoteUid(account.uuid, ad.adUuid)?.id ?: -1L,
                uuid = ad.adUuid,
                accountId = accountId,
                folderId = folder.folderId,
                mailType = ad.messageType.text,
                sender = ad.senderName,
                subject = ad.subject,
                preview = ad.previewText,
                date = ad.timestamp,
                contentUrl = ad.contentUrl
            )
            // The position is clamped to the current list: with 3 items, a position of 10 appends
            // at index 3 and -2 inserts at 0. Each insert shifts the later items, so an ad's
            // position counts the ads placed before it.
            result.add(ad.positionInList.coerceIn(0, result.size), item)
        }
        return result
    }
}
