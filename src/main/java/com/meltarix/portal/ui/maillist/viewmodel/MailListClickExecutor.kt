/*
 * Routes a tap on a mail list item to one of four destinations, chosen from the item's message
 * type: a Custom Tab, the mail view, the news screen in HostActivity, or a lead-generation
 * playout. Each matching branch launches a coroutine that looks up the inbox ad by its uuid and
 * marks it read on the background dispatcher. Most branches then switch to the main dispatcher
 * before touching the UI. For the mail view, the account id and the target folder are worked out
 * first, and getFolderToOpen may consult the virtual folder or folder repositories. A type that
 * matches no branch is only logged.
 */
package com.meltarix.portal.ui.maillist.viewmodel

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.annotation.VisibleForTesting
import com.meltarix.portal.adapter.RestUiController
import com.meltarix.portal.android.database.room.InboxAdRoomDatabase
import com.meltarix.portal.android.database.room.dao.InboxAdDao
import com.meltarix.portal.android.database.room.entities.InboxAdData
import com.meltarix.portal.android.lib.browser.CustomTabsLauncher
import com.meltarix.portal.android.mail.mailsync.repo.VirtualFolderRepository
import com.meltarix.portal.android.mail.tracking.Tracker
import com.meltarix.portal.android.mail.types.FolderTypes
import com.meltarix.portal.coroutine.CustomScope
import com.meltarix.portal.database.repositories.FolderRepository
import com.meltarix.portal.mail.maillist.data.MailListContentItem
import com.meltarix.portal.mail.maillist.data.MailListInboxAdItem
import com.meltarix.portal.model.Folder
import com.meltarix.portal.model.MessageType
import com.meltarix.portal.navigationDrawer.NavigationDrawerFolderProvider
import com.meltarix.portal.ui.HostActivity
import com.meltarix.portal.ui.maillist.MailListItemClickExecutor
import java.util.ArrayList
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class MailListClickExecutor(
    private val backgroundDispatcher: CoroutineDispatcher,
    private val tracker: Tracker,
    inboxAdRoomDatabase: InboxAdRoomDatabase,
    private val restUiController: RestUiController,
    private val virtualFolderRepository: VirtualFolderRepository,
    private val folderRepository: FolderRepository,
    private val customTabsLauncher: CustomTabsLauncher
) : MailListItemClickExecutor {

    /**
     * openItem starts all of its work in this scope and returns at once, so database reads,
     * tracking and navigation finish after the click handler has returned.
     */
    private val scope = CustomScope()
    private val inboxAdDao: InboxAdDao = inboxAdRoomDatabase.inboxAdDao()

    override fun openItem(
        mailListMailItem: MailListContentItem,
        activity: Activity,
        mailFilter: Set<MailFilter>,
        snackbarContainer: View?,
        folderType: Int
    ) {

        // Branch order matters. The Custom Tab, news and lead-gen branches also require the item
        // to be a MailListInboxAdItem, so a CHROMETAB type on a plain item falls through to the
        // else branch. The mail view branch checks only the type, so any EMAIL or EMAIL_AD item
        // reaches it.
        val type = MessageType.fromString(mailListMailItem.mailType)
        when {
            shouldOpenInChromeTab(type, mailListMailItem) -> {
                scope.launch {
                    val mailListInboxAdItem = mailListMailItem as? MailListInboxAdItem
                    val uuid = mailListInboxAdItem?.uuid
                    val inboxAd = loadInboxAdFromDb(uuid)
                    inboxAd?.let { inboxAdData ->
                        trackInboxAdRead(inboxAdData)

                        val url = inboxAd.contentUrl
                        // If the URL is empty, the ad is still marked read but nothing opens.
                        if (url.isNotEmpty()) {
                            withContext(Dispatchers.Main) {
                                customTabsLauncher.openChromeTab(url, activity)
                            }
                        }
                    }
                }
            }
            shouldOpenInMailView(type) -> {
                scope.launch {
                    // For a plain mail item the cast yields null, so the lookup receives a null
                    // id, and tracking runs only if a record comes back.
                    val mailListInboxAdItem = mailListMailItem as? MailListInboxAdItem
                    val uuid = mailListInboxAdItem?.uuid
                    val inboxAd = loadInboxAdFromDb(uuid)
                    inboxAd?.let { inboxAdData ->
                        trackInboxAdRead(inboxAdData)
                    }

                    // folder type -1 is not bound to a single account
                    val accountId = if (folderType == FolderTypes.FOLDER_TYPE_UNIFIED_INBOX)
                        // The unified inbox mixes accounts, so the unified id is used instead of
                        // the item's own account id.
                        NavigationDrawerFolderProvider.UNIFIED_ACCOUNT_ID
                    else
                        mailListMailItem.accountId

                    val folderToOpen = getFolderToOpen(folderType, accountId, mailListMailItem)

                    // Filters are handed to the mail view by name, as a plain string list.
                    val filter = ArrayList<String>()
                    mailFilter.forEach { filter.add(it.name) }

                    // Opening the mail view is UI work, so it waits until the folder lookup on the
                    // background dispatcher has finished and then runs on the main dispatcher.
                    withContext(Dispatchers.Main) {
                        openMailView(activity, accountId, mailListMailItem, folderToOpen, filter)
                    }
                }
            }
            shouldOpenInNewsTab(type, mailListMailItem) -> {
                scope.launch {
                    val mailListInboxAdItem = mailListMailItem as? MailListInboxAdItem
                    val uuid = mailListInboxAdItem?.uuid
                    val inboxAd = loadInboxAdFromDb(uuid)
                    inboxAd?.let { inboxAdData ->
                        trackInboxAdRead(inboxAdData)
                        // The intent asks HostActivity to open the news screen at the ad's content
                        // URL and flags that the visit came from the inbox.
                        val newsActivityIntent =
                            Intent(activity, HostActivity::class.java).apply {
                                action = HostActivity.ACTION_OPEN_NEWS_WITH_URL
                                putExtra(HostActivity.EXTRA_URL, inboxAdData.contentUrl)
                                putExtra("opened_from_inbox", true)
                            }

                        withContext(Dispatchers.Main) {
                            openNews(activity, newsActivityIntent)
                        }
                    }
                }
            }
            // The lead-gen playout can only be opened through HostActivity, so any other activity
            // type just logs a message after the ad is marked read.
            shouldOpenInPPPTab(type, mailListMailItem) -> {
                Timber.v("leadgen ad was clicked")
                scope.launch {
                    val mailListInboxAdItem = mailListMailItem as? MailListInboxAdItem
                    val uuid = mailListInboxAdItem?.uuid
                    val inboxAd = loadInboxAdFromDb(uuid)
                    inboxAd?.let { inboxAdData ->
                        trackInboxAdRead(inboxAdData)
                        (activity as? HostActivity)?.let {
                            it.tryToOpenLeadgenPermissionPlayout(
                                inboxAdData.closeButtonDelay,
                                inboxAdData.contentUrl,
                                inboxAdData.campaignId,
                                inboxAdData.accountUuid
                            )
                        } ?: run {
                            Timber.v("Could not open PlayOutPlatform - HostActivity unattached")
                        }
                    }
                }
            }
            else -> {
                // Unsupported types such as an unknown string from MessageType.fromString end up
                // here and are logged, with no navigation.
                Timber.e("Wrong type: %s", type.getText())
            }
        }
    }

    /**
     * Smart inbox types are checked first, then favorites, then the unified inbox, and every other
     * type opens the item's own IMAP folder. For example, favorites with no stored folder for the
     * account resolves to Folder.InvalidFolder.
     */
    @VisibleForTesting
    internal suspend fun getFolderToOpen(
        folderType: Int,
        accountId: Long,
        mailListMailItem: MailListContentItem
    ): Folder {
        return when {
            FolderTypes.isSmartInboxFolderType(folderType) ->
                loadVirtualFolder(accountId, folderType, mailListMailItem.folderId)
            folderType == FolderTypes.FOLDER_TYPE_FAVORITES -> folderRepository.getMailFolder(accountId, folderType)?.toImapFolder()
                ?: Folder.InvalidFolder
            folderType == FolderTypes.FOLDER_TYPE_UNIFIED_INBOX -> Folder.ImapFolder(FolderTypes.UNIFIED_INBOX_FOLDER_ID)
            else -> Folder.ImapFolder(mailListMailItem.folderId)
        }
    }

    /**
     * The lead-gen route needs both the LEADGEN type and an inbox ad item, because the playout
     * reads fields that only the stored ad record carries.
     */
    private fun shouldOpenInPPPTab(messageType: MessageType, mailListMailItem: MailListContentItem) =
        messageType == MessageType.LEADGEN && mailListMailItem is MailListInboxAdItem

    private fun shouldOpenInNewsTab(messageType: MessageType, mailListMailItem: MailListContentItem) =
        messageType == MessageType.EMAIL_NEWS && mailListMailItem is MailListInboxAdItem

    private fun shouldOpenInChromeTab(messageType: MessageType, mailListMailItem: MailListContentItem) =
        messageType == MessageType.CHROMETAB && mailListMailItem is MailListInboxAdItem

    /**
     * The mail view route needs no inbox ad item, since ordinary mail has no stored ad record.
     */
    private fun shouldOpenInMailView(messageType: MessageType) =
        messageType == MessageType.EMAIL_AD || messageType == MessageType.EMAIL

    /**
     * The DAO read runs on the injected background dispatcher, which keeps it off the main thread
     * and lets tests substitute the dispatcher.
     */
    private suspend fun loadInboxAdFromDb(adId: String?) = withContext(backgroundDispatcher) {
        loadInboxAd(adId, inboxAdDao)
    }

    private suspend fun trackInboxAdRead(inboxAd: InboxAdData) =
        withContext(backgroundDispatcher) {
            // Marking the ad read and sending tracking both happen on the background dispatcher,
            // before the branch goes on to navigate.
            markInboxAdRead(inboxAd, restUiController, restUiController, tracker)
        }

    private suspend fun loadVirtualFolder(accountId: Long, folderType: Int, folderId: Long): Folder {
        return withContext(backgroundDispatcher) {
            // When the repository has no virtual folder for this account and type, the item's own
            // folder id is opened as an IMAP folder instead.
            virtualFolderRepository.getVirtualFolderBlocking(accountId, folderType) ?: Folder.ImapFolder(folderId)
        }
    }
}
