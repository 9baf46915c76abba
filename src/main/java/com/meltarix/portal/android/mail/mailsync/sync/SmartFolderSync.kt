/*
 * Keeps smart (virtual) folders in sync with the server. sync() only queues a run on a bounded
 * shared flow. A collector started in init handles queued runs one at a time through
 * syncFolderInternal. That method either loads a first page of headers or, on later runs, trims
 * old mails, fetches headers and the remote id list in parallel, applies the change sets per real
 * folder and then fetches any missing mails. loadMore uses the same fetch-and-apply path directly
 * on the caller's thread. The retrySync flag and the synced-count map are shared by both paths,
 * and failures other than IOException are reported to the tracker.
 */
package com.meltarix.portal.android.mail.mailsync.sync

import android.annotation.SuppressLint
import android.content.Context
import androidx.annotation.VisibleForTesting
import com.meltarix.portal.android.database.room.entities.VirtualFolderEntity
import com.meltarix.portal.android.lib.RequestException
import com.meltarix.portal.android.lib.commands.CommandException
import com.meltarix.portal.android.mail.mailsync.MailSyncModuleAdapter
import com.meltarix.portal.android.mail.mailsync.data.MailSyncRepository
import com.meltarix.portal.android.mail.mailsync.datasource.SyncPreferences
import com.meltarix.portal.android.mail.mailsync.exception.ResponseCodeException
import com.meltarix.portal.android.mail.mailsync.network.DownloadSmartFolderMessagesHeadersCommand
import com.meltarix.portal.android.mail.mailsync.network.GetSmartFolderMessageIdsCommand
import com.meltarix.portal.android.mail.mailsync.operation.RestMessageHeaderPersister
import com.meltarix.portal.android.mail.mailsync.repo.VirtualFolderRepository
import com.meltarix.portal.android.mail.mailsync.response.RestMessageHeaderResponse
import com.meltarix.portal.android.mail.mailsync.response.RestMessagesHeadersListResponse
import com.meltarix.portal.android.mail.mailsync.tracking.MAILSYNC_DOWNLOAD_MISSING_MAILS_FAILURE
import com.meltarix.portal.android.mail.mailsync.tracking.MAILSYNC_FAILURE
import com.meltarix.portal.android.mail.mailsync.tracking.MAILSYNC_INTERNAL_FAILURE
import com.meltarix.portal.android.mail.mailsync.tracking.MAILSYNC_LOAD_MORE_FAILURE
import com.meltarix.portal.android.mail.tracking.Tracker
import com.meltarix.portal.android.mail.tracking.TrackerSection
import com.meltarix.portal.android.mail.types.FolderTypes
import com.meltarix.portal.core.restmail.sync.SyncChangeSetCalculator
import com.meltarix.portal.model.Folder
import com.meltarix.portal.model.Folder.VirtualFolder
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import timber.log.Timber

/**
 * Serves VirtualFolder only: sync throws IllegalArgumentException through require, and loadMore's
 * cast throws ClassCastException for any other Folder.
 */
class SmartFolderSync(
    private val mailSyncRepository: MailSyncRepository,
    private val syncPreferences: SyncPreferences,
    private val syncChangeSetCalculator: SyncChangeSetCalculator,
    private val tracker: Tracker,
    private val virtualFolderRepository: VirtualFolderRepository,
    private val restMessageHeaderPersister: RestMessageHeaderPersister,
    private val mailSyncModuleAdapter: MailSyncModuleAdapter,
    internal val downloadSmartFolderMessagesHeadersCommand: DownloadSmartFolderMessagesHeadersCommand,
    private val getSmartFolderMessageIdsCommand: GetSmartFolderMessageIdsCommand,
    private val backgroundDispatcher: CoroutineDispatcher,
    private val syncScope: CoroutineScope = CoroutineScope(SupervisorJob() + backgroundDispatcher),
) : FolderSync {

    /**
     * Allows at most one restart of syncFolderInternal from updateMails. preSync sets it to true,
     * and the retry path clears it before recursing, so the nested run cannot retry again.
     */
    private var retrySync = true

    /**
     * Synced mail count per virtual folder, written at the end of updateMails and read when the
     * trim limit is computed. updateMails can run both from loadMore's caller and from the flow
     * collector, so this map is written from both.
     */
    private val currentNumberOfMailsMap: MutableMap<VirtualFolder, Int> = ConcurrentHashMap()

    /**
     * One per smart inbox folder type other than the undefined one; used only as the flow's extra
     * buffer size.
     */
    private val numberOfSmartFolders: Int =
        FolderTypes.smartInboxFolderTypes.count { it != FolderTypes.FOLDER_TYPE_UNDEFINED_SMART_FOLDER }

    /**
     * One buffered slot per smart folder type except the undefined one. Emissions never suspend,
     * and with more pending runs than that the oldest are dropped.
     */
    private val _syncFlow = MutableSharedFlow<SyncRun>(
        replay = 0,
        extraBufferCapacity = numberOfSmartFolders,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * Read-only view; the only subscriber is the collector started in init.
     */
    private val syncFlow: SharedFlow<SyncRun> = _syncFlow.asSharedFlow()

    /**
     * The collector is launched in a new scope built from backgroundDispatcher alone rather than
     * in syncScope, so cancelling syncScope does not stop it. It runs from construction onwards.
     */
    init {
        syncFlow.onEach {
            // Each run is caught on its own, because an exception escaping onEach would end the
            // launchIn coroutine and every later queued sync with it.
            try {
                Timber.d("Start sync for folder %s", it)
                syncFolderInternal(it.account, it.folderId)
                Timber.d("Finished sync for folder %s", it)
            } catch (e: Exception) {
                Timber.e(e, "Error while Syncing:")
                // A RequestException is reported by its cause, and IOExceptions are left
                // untracked, the same rule unwrapAndTrackSyncException applies.
                val exceptionToReport = if (e is RequestException) e.cause else e
                if (exceptionToReport !is IOException) {
                    trackMailSyncError(
                        section = MAILSYNC_FAILURE,
                        exception = exceptionToReport!!.javaClass.simpleName,
                        accountId = it.account.accountId,
                    )
                }
            }
        }.launchIn(CoroutineScope(backgroundDispatcher))
    }

    /**
     * Only re-arms the single retry; sync is never vetoed here.
     */
    override fun preSync(account: MailSyncAccount, folder: Folder): Boolean {
        retrySync = true
        return true
    }

    @SuppressLint("CheckResult")
    override fun sync(account: MailSyncAccount, folder: Folder) {
        Timber.d("Sync is triggered for folder: %s", folder)
        require(folder is VirtualFolder)
        _syncFlow.tryEmit(SyncRun(account, folder.folderId, false))
    }

    /**
     * Chooses initial or subsequent sync from the stored entity. If no entity exists, nothing is
     * fetched, yet finally still records a successful state, and tracking gets null, so nothing is
     * reported.
     */
    private suspend fun syncFolderInternal(account: MailSyncAccount, virtualFolderId: Long) {
        val virtualFolder = VirtualFolder(virtualFolderId)
        val virtualFolderEntity = virtualFolderRepository.getVirtualFolder(virtualFolder)
        var syncFailed = false
        var exception: Throwable? = null
        try {
            if (virtualFolderEntity != null) {
                Timber.d("Sync found the sync point: ${virtualFolderEntity.lastSynced} for folderId $virtualFolderId name ${virtualFolderEntity.name}")
                // Initial means never synced and no local mails; otherwise the incremental path
                // runs.
                if (isInitialSync(virtualFolderEntity)) {
                    initialSync(account, virtualFolderEntity)
                } else {
                    // Trimming happens before the incremental fetch, so the synced count read in
                    // subsequentSync already reflects the removal.
                    val limit = getMaximumNumberOfMailsToKeepInSync(virtualFolder)
                    virtualFolderRepository.removeRemovableMessagesOutsideOfSyncInterval(
                        virtualFolder,
                        limit,
                    )
                    subsequentSync(account, virtualFolderEntity)
                }
            }
        } catch (e: CommandException) {
            syncFailed = true
            exception = e.cause ?: e
            Timber.e(e, "Folder sync failed")
        } catch (e: Exception) {
            syncFailed = true
            exception = e
            // The entity cannot be null here, because the try body only does work when it exists.
            mailSyncModuleAdapter.handleDeviceFullException(
                account.accountUuid,
                e,
                virtualFolderEntity!!.remoteQuery,
            )
        } finally {
            // Runs on every outcome, so the folder's sync state always ends with success or
            // failure. Tracking ignores a null exception.
            virtualFolderRepository.updateBaseFolderSyncState(virtualFolder, !syncFailed)
            unwrapAndTrackSyncException(MAILSYNC_INTERNAL_FAILURE, exception, account.accountId)
        }
    }

    /**
     * Fetches a single page of PAGE_SIZE_INITIAL (25) headers and stores them; older mails come
     * later through loadMore or missing-mail downloads.
     */
    @Throws(CommandException::class)
    private fun initialSync(
        account: MailSyncAccount,
        virtualFolder: VirtualFolderEntity,
    ) {
        val response = downloadSmartFolderMessagesHeadersCommand.execute(
            accountUuid = account.accountUuid,
            virtualFolder = virtualFolder,
            pageSize = PAGE_SIZE_INITIAL,
        )
        handleInitialSyncResponse(
            account = account,
            virtualFolder = virtualFolder.toVirtualFolder(),
            response = response,
        )
    }

    /**
     * Asks for as many headers as are already synced and, in parallel, for the remote id list with
     * 50 extra ids. It then blocks the current thread with runBlocking until both have returned
     * before applying them. await rethrows a failed request, and SupervisorJob keeps syncScope
     * alive after that.
     */
    @Throws(InterruptedException::class)
    private fun subsequentSync(
        account: MailSyncAccount,
        virtualFolder: VirtualFolderEntity,
    ) {
        val numberOfSyncedMails = virtualFolderRepository.getNumberOfSyncedMails(virtualFolder.toVirtualFolder())
        val syncPoint = findSyncPoint(virtualFolder.toVirtualFolder())
        // The stored etag is sent only together with a sync point; with no sync point both are
        // null.
        val etag = if (syncPoint == null) null else virtualFolder.etag
        val deferredRestMessageHeadersListResponse =
            syncScope.async(backgroundDispatcher) {
                downloadSmartFolderMessagesHeadersCommand.execute(
                    accountUuid = account.accountUuid,
                    virtualFolder = virtualFolder,
                    pageSize = numberOfSyncedMails,
                    etag = etag,
                    syncPoint = syncPoint,
                )
            }
        val deferredMessageIds =
            syncScope.async(backgroundDispatcher) {
                getSmartFolderMessageIdsCommand.execute(
                    account.accountUuid,
                    virtualFolder,
                    syncPoint,
                    numberOfSyncedMails + 50,
                )
            }
        runBlocking {
            val restResult = deferredRestMessageHeadersListResponse.await()
            val ids = deferredMessageIds.await()
            handleSyncResponse(account, virtualFolder, restResult, ids, true)
        }
    }

    /**
     * Prefers the sync point computed from visible mails and falls back to one that includes
     * hidden mails. It returns null when neither exists.
     */
    internal fun findSyncPoint(virtualFolder: VirtualFolder): Long? =
        mailSyncRepository.getSyncPointDateMillis(virtualFolder)
            ?: mailSyncRepository.getSyncPointDateMillisIncludingHiddenMails(virtualFolder)

    /**
     * Runs synchronously on the caller's thread and fetches the next getPageSize() headers after
     * the sync point. It passes saveNewEtag = false, so the stored etag stays the one from the
     * last subsequent sync.
     */
    override fun loadMore(
        account: MailSyncAccount,
        folder: Folder,
    ) {
        val virtualFolder = folder as VirtualFolder
        // A missing entity throws here, before the try, so neither the state update nor tracking
        // runs in that case.
        val virtualFolderEntity = virtualFolderRepository.getVirtualFolder(virtualFolder)!!
        val syncPoint = findSyncPoint(virtualFolder)
        var exception: Throwable? = null
        try {
            val deferredRestMessageHeadersListResponse =
                syncScope.async(backgroundDispatcher) {
                    downloadSmartFolderMessagesHeadersCommand.execute(
                        accountUuid = account.accountUuid,
                        virtualFolder = virtualFolderEntity,
                        pageSize = getPageSize(),
                        syncPoint = syncPoint,
                    )
                }
            val deferredMessageIds =
                syncScope.async(backgroundDispatcher) {
                    // No count argument is passed here, unlike subsequentSync, which adds 50 to
                    // the synced count.
                    getSmartFolderMessageIdsCommand.execute(
                        account.accountUuid,
                        virtualFolderEntity,
                        syncPoint,
                    )
                }
            runBlocking {
                val restResult = deferredRestMessageHeadersListResponse.await()
                val ids = deferredMessageIds.await()
                handleSyncResponse(account, virtualFolderEntity, restResult, ids, false)
            }
        } catch (e: CommandException) {
            exception = e
            Timber.e(e, "Load more mails failed")
            if (e.cause != null) {
                exception = e.cause
            }
        } catch (e: Exception) {
            mailSyncModuleAdapter.handleDeviceFullException(
                account.accountUuid,
                e,
                virtualFolderEntity.remoteQuery,
            )
            exception = e
        } finally {
            // Always passes false, whatever the outcome, unlike syncFolderInternal, which passes
            // its success flag.
            virtualFolderRepository.updateBaseFolderSyncState(virtualFolder, false)
            unwrapAndTrackSyncException(MAILSYNC_LOAD_MORE_FAILURE, exception, account.accountId)
        }
    }

    /**
     * A null response does nothing. An unmodified response only refreshes text bodies, and the id
     * list goes unused. Otherwise ads are refreshed (their failures are only logged), mails are
     * updated, the etag is stored if requested and bodies are downloaded.
     */
    @Throws(CommandException::class)
    private suspend fun handleSyncResponse(
        account: MailSyncAccount,
        virtualFolder: VirtualFolderEntity,
        response: RestMessagesHeadersListResponse?,
        messageRemoteIds: List<String>,
        saveNewEtag: Boolean,
    ) {
        if (response == null) {
            return
        }
        if (!response.isModified) {
            downloadMessagesTextBody(account, virtualFolder.toVirtualFolder())
            return
        }
        try {
            mailSyncModuleAdapter.retrieveInboxAdsForAllFolders(account.accountUuid)
        } catch (e: Exception) {
            Timber.w(e, "exception in loading ads")
        }
        updateMails(response, messageRemoteIds, account, virtualFolder)
        if (saveNewEtag) {
            virtualFolderRepository.updateFolderEtag(virtualFolder.toVirtualFolder(), response.etag)
        }
        downloadMessagesTextBody(account, virtualFolder.toVirtualFolder())
    }

    private suspend fun updateMails(
        response: RestMessagesHeadersListResponse,
        messageRemoteIds: List<String>,
        account: MailSyncAccount,
        virtualFolder: VirtualFolderEntity,
    ) {
        // Change sets come keyed by folder remote uid, so one response can touch several real
        // folders.
        val changeSets =
            syncChangeSetCalculator.calculateChangeSetForVirtualFolder(
                remoteVirtualFolderUid = virtualFolder.remoteUid,
                virtualFolder = virtualFolder.toVirtualFolder(),
                folderEtag = virtualFolder.etag,
                response = response,
                messagesIds = messageRemoteIds.toSet(),
            )

        changeSets.forEach { changeSetMutableEntry ->
            val folderUid = changeSetMutableEntry.key
            val changeSet = changeSetMutableEntry.value

            // The entry keyed by the virtual folder's own uid only carries deletions, which are
            // applied by id directly.
            if (folderUid == virtualFolder.remoteUid) {
                mailSyncRepository.deleteMailsByIds(changeSet.messagesToDelete.filterNotNull())
                return@forEach
            }
            val numberOfChanges =
                "toInsert: ${changeSet.messagesToInsert.size} " +
                    "toUpdate: ${changeSet.messagesToUpdate.size} " +
                    "toDelete: ${changeSet.messagesToDelete.size}"

            // The real folder must already exist locally; otherwise the non-null assertion throws
            // and aborts the rest of the update.
            val folder = virtualFolderRepository.getMailFolder(accountUuid = account.accountUuid, remoteUid = folderUid)!!
            restMessageHeaderPersister.updateFolder(
                accountId = account.accountId,
                accountUuid = account.accountUuid,
                folder = folder.toImapFolder(),
                messagesToDelete = changeSet.messagesToDelete,
                messagesToUpdate = changeSet.messagesToUpdate,
                messagesToAdd = changeSet.messagesToInsert,
            )
            Timber.d("Subsequent sync results: $numberOfChanges")

            // The restart runs inside this loop, and the remaining change sets are applied
            // afterwards. The nested run catches and tracks its own failures.
            if (shouldRetrySync(virtualFolder, changeSet)) {
                Timber.d("Sync request returned no mails, but the count is not 0, restart initial sync")
                retrySync = false
                syncFolderInternal(account, virtualFolder.id)
            }
        }
        // Recorded after all change sets are applied, so the next trim keeps at least this many
        // mails.
        currentNumberOfMailsMap[virtualFolder.toVirtualFolder()] =
            mailSyncRepository.getNumberOfSyncedMails(virtualFolder.toVirtualFolder())
        detectAndDownloadMissingMails(account, virtualFolder.toVirtualFolder(), messageRemoteIds)
    }

    /**
     * Compares the whole account's local remote uids with the remote id list and downloads what is
     * absent. For example, with 40 missing only the first 25 are fetched. The synced state is then
     * moved to the internal date of the 25th, if that mail is now stored, and the other 15 are not
     * fetched on this run.
     */
    @VisibleForTesting
    internal suspend fun detectAndDownloadMissingMails(
        account: MailSyncAccount,
        virtualFolder: VirtualFolder,
        messageRemoteIds: List<String>,
    ) {
        val localVirtualMessageRemoteUids =
            virtualFolderRepository.getRemoteMailUuids(accountUuid = account.accountUuid)
        val missingMailUids =
            calculateMissingMails(
                localMailUids = localVirtualMessageRemoteUids,
                existingRemoteIds = messageRemoteIds,
            )
        if (missingMailUids.size > PAGE_SIZE_INITIAL) {
            val maxDownloadIds = missingMailUids.subList(0, PAGE_SIZE_INITIAL)
            downloadMissingMails(account, maxDownloadIds)
            val mail = mailSyncRepository.getMail(remoteUid = maxDownloadIds.last())
            if (mail != null) {
                mailSyncRepository.updateMailsSyncedState(
                    folder = virtualFolder,
                    oldestDate = mail.internalDate,
                    empty = false,
                )
            }
        } else if (missingMailUids.isNotEmpty()) {
            downloadMissingMails(account, missingMailUids)
        }
    }

    @VisibleForTesting
    internal suspend fun downloadMissingMails(
        account: MailSyncAccount,
        missingMailUids: Collection<String>,
    ) {
        try {
            val mailList = mailSyncModuleAdapter.searchForMessages(account.accountUuid, missingMailUids.toMutableList())
            for (messageFolderEntity in mailList.entries) {
                val folderRemoteUid = messageFolderEntity.key
                val messages = messageFolderEntity.value
                val folder = mailSyncRepository.getFolder(folderRemoteUid)
                if (folder != null) {
                    Timber.e("Adding ${messages.size} mails to folder ${folder.name}")
                    restMessageHeaderPersister.insertMailsToFolder(
                        accountId = account.accountId,
                        accountUuid = account.accountUuid,
                        folder = folder.toImapFolder(),
                        messagesToInsert = messages,
                    )
                }
            }
        } catch (e: CommandException) {
            Timber.e(e, "Search for missing mails failed")
            val exception = e.cause ?: e
            unwrapAndTrackSyncException(MAILSYNC_DOWNLOAD_MISSING_MAILS_FAILURE, exception, account.accountId)
        }
    }

    /**
     * A change set holding only deletions still counts as empty, so a non-empty folder whose sync
     * deleted but added and updated nothing triggers the one retry.
     */
    private fun shouldRetrySync(
        virtualFolder: VirtualFolderEntity,
        changeSet: SyncChangeSet,
    ): Boolean =
        !virtualFolder.isEmpty &&
            changeSet.messagesToInsert.isEmpty() &&
            changeSet.messagesToUpdate.isEmpty() &&
            retrySync

    /**
     * Body preview failures are logged only, so they never fail a sync.
     */
    private fun downloadMessagesTextBody(
        account: MailSyncAccount,
        folder: Folder,
    ) {
        try {
            mailSyncModuleAdapter.downloadTextBodies(account.accountUuid, account.accountId, folder)
        } catch (e: Exception) {
            Timber.e(e, "Error while downloading body previews")
        }
    }

    /**
     * Groups the downloaded headers by their real folder and inserts each group, asserting that
     * every folder exists locally. Folder data is updated whenever a response arrived, even with
     * no mails, storing totalCount as the continuation token together with the etag.
     */
    private fun handleInitialSyncResponse(
        account: MailSyncAccount,
        virtualFolder: VirtualFolder,
        response: RestMessagesHeadersListResponse?,
    ) {
        if (response == null) {
            return
        }
        Timber.d("Initial sync loaded ${response.mails.size} mails.")
        if (response.hasMails()) {
            val mails: List<RestMessageHeaderResponse> = response.mails
            val groupedMails = mails.groupBy { it.attribute.folderIdentifier }
            groupedMails.forEach { (folderUid, value) ->
                val folder = virtualFolderRepository.getMailFolder(accountUuid = account.accountUuid, remoteUid = folderUid)!!
                restMessageHeaderPersister.insertMailsToFolder(account.accountId, account.accountUuid, folder.toImapFolder(), value)
            }
            downloadMessagesTextBody(account, virtualFolder)
        }

        virtualFolderRepository.updateFolderData(
            virtualFolder = virtualFolder,
            continuationToken = response.totalCount,
            etag = response.etag,
        )
    }

    /**
     * 10 per load-more page, unless the debug override sets the size.
     */
    private fun getPageSize() =
        if (syncPreferences.isDebugOverrideEnabled) {
            syncPreferences.debugPageSize
        } else {
            PAGE_SIZE
        }

    /**
     * Reports a RequestException by its cause; a null result, or an IOException anywhere after
     * unwrapping, is not tracked. For example, a RequestException wrapping an IOException is
     * dropped, while a ResponseCodeException is reported as its class name, an underscore and its
     * message.
     */
    private fun unwrapAndTrackSyncException(
        section: TrackerSection,
        exception: Throwable?,
        accountId: Long,
    ) {
        val exceptionToReport =
            exception?.let {
                if (it is RequestException) {
                    it.cause
                } else {
                    it
                }
            }
        if (exceptionToReport != null && exceptionToReport !is IOException) {
            val exceptionString =
                if (exceptionToReport is ResponseCodeException) {
                    exceptionToReport.javaClass.simpleName + "_" + exceptionToReport.message
                } else {
                    exceptionToReport.javaClass.simpleName
                }
            trackMailSyncError(section, exceptionString, accountId)
        }
    }

    /**
     * Sends "errtype=<name>" only when error tracking is active, and logs a warning otherwise.
     */
    private fun trackMailSyncError(
        section: TrackerSection,
        exception: String,
        accountId: Long,
    ) {
        if (mailSyncModuleAdapter.isSyncErrorTrackingActive()) {
            tracker.callTracker(
                accountId = accountId,
                section = section,
                type = "errtype=$exception",
            )
        } else {
            Timber.w("Unreported mail sync error at %s: %s", section, exception)
        }
    }

    /**
     * The limit never falls below the mails already synced. With debug off, a recorded 620 gives
     * 620, while 30 or no entry gives 500.
     */
    private fun getMaximumNumberOfMailsToKeepInSync(virtualFolder: VirtualFolder): Int {
        val maximumForFolder =
            if (syncPreferences.isDebugOverrideEnabled) {
                syncPreferences.debugSyncPoint
            } else {
                MAXIMUM_NUMBER_OF_MAILS_TO_KEEP_SYNCED
            }
        val syncedMailCount = currentNumberOfMailsMap[virtualFolder] ?: 0
        return maximumForFolder.coerceAtLeast(syncedMailCount)
    }

    /**
     * Requires both conditions, so a folder with local mails but lastSynced 0 still takes the
     * incremental path.
     */
    @VisibleForTesting
    internal suspend fun isInitialSync(virtualFolder: VirtualFolderEntity): Boolean =
        virtualFolder.lastSynced == 0L &&
            virtualFolderRepository.getMails(
                virtualFolder = virtualFolder.toVirtualFolder(),
                emptySet(),
            ).isEmpty()

    companion object {
        // 10 is the load-more page, 25 is both the initial page and the cap on one missing-mail
        // batch, and 500 is the default trim limit.
        const val PAGE_SIZE = 10
        const val PAGE_SIZE_INITIAL = 25
        const val MAXIMUM_NUMBER_OF_MAILS_TO_KEEP_SYNCED = 500
        private const val MAX_AMOUNT_OF_MAILS = 100
        const val SEARCH_LIMIT = 100

        // Builds SyncPreferences from the context and runs on Dispatchers.IO, with syncScope left
        // at its default.
        @JvmStatic
        fun create(
            context: Context,
            mailSyncRepository: MailSyncRepository,
            syncChangeSetCalculator: SyncChangeSetCalculator,
            tracker: Tracker,
            virtualFolderRepository: VirtualFolderRepository,
            restMessageHeaderPersister: RestMessageHeaderPersister,
            mailSyncModuleAdapter: MailSyncModuleAdapter,
            downloadSmartFolderMessagesHeadersCommand: DownloadSmartFolderMessagesHeadersCommand,
            getSmartFolderMessageIdsCommand: GetSmartFolderMessageIdsCommand,
        ) = SmartFolderSync(
            mailSyncRepository = mailSyncRepository,
            syncPreferences = SyncPreferences(context),
            syncChangeSetCalculator = syncChangeSetCalculator,
            tracker = tracker,
            virtualFolderRepository = virtualFolderRepository,
            restMessageHeaderPersister = restMessageHeaderPersister,
            mailSyncModuleAdapter = mailSyncModuleAdapter,
            downloadSmartFolderMessagesHeadersCommand = downloadSmartFolderMessagesHeadersCommand,
            getSmartFolderMessageIdsCommand = getSmartFolderMessageIdsCommand,
            backgroundDispatcher = Dispatchers.IO,
        )

        @VisibleForTesting
        fun calculateMissingMails(
            localMailUids: List<String>,
            existingRemoteIds: List<String>,
        ): List<String> {
            if (localMailUids.isEmpty() || existingRemoteIds.isEmpty()) return mutableListOf()
            val startIndex = max(0, existingRemoteIds.indexOf(localMailUids.first()))
            val idsFilteredByRemovalDate = existingRemoteIds.subList(startIndex, existingRemoteIds.size)

            return idsFilteredByRemovalDate.minus(localMailUids.toSet())
        }
    }
}
