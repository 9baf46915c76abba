/*
 * Keeps the local copy of one mail folder in step with the server over a REST API. sync() routes
 * each request through a per-folder relay onto that folder's own single thread. There,
 * syncFolderInternal either downloads the newest headers for an initial sync or, once an etag and
 * a sync point exist, trims old mail and fetches changes, while loadMore pages further back in
 * time. Both paths hand the server response to handleSyncResponse, which builds a change set
 * against the remote id list, persists it, fetches mails found missing, downloads text bodies and
 * may notify the user. The instance shares retrySync (reset by preSync) and the per-folder
 * synced-mail counts across calls, and each sync attempt ends by recording the folder's sync state
 * and optionally tracking the error.
 */
package com.meltarix.portal.core.restmail.sync;

import android.annotation.SuppressLint;
import android.content.Context;

import com.jakewharton.rxrelay2.PublishRelay;
import com.meltarix.portal.account.Account;
import com.meltarix.portal.account.Preferences;
import com.meltarix.portal.ads.inboxad.InboxAdDeleter;
import com.meltarix.portal.ads.inboxad.UimInboxAdLoader;
import com.meltarix.portal.android.lib.RequestException;
import com.meltarix.portal.android.lib.commands.CommandException;
import com.meltarix.portal.android.lib.string.StringUtils;
import com.meltarix.portal.android.mail.mailsync.datasource.SyncPreferences;
import com.meltarix.portal.android.mail.mailsync.exception.QueueException;
import com.meltarix.portal.android.mail.mailsync.exception.ResponseCodeException;
import com.meltarix.portal.android.mail.mailsync.operation.RestMessageHeaderPersister;
import com.meltarix.portal.android.mail.mailsync.response.RestMessageHeaderResponse;
import com.meltarix.portal.android.mail.mailsync.response.RestMessagesHeadersListResponse;
import com.meltarix.portal.android.mail.mailsync.sync.FolderSync;
import com.meltarix.portal.android.mail.mailsync.sync.MailSyncAccount;
import com.meltarix.portal.android.mail.mailsync.sync.SyncChangeSet;
import com.meltarix.portal.android.mail.mailsync.sync.SyncRun;
import com.meltarix.portal.android.mail.tracking.Tracker;
import com.meltarix.portal.android.mail.tracking.TrackerSection;
import com.meltarix.portal.commands.mail.CommandFactory;
import com.meltarix.portal.commands.mail.rest.FolderNotFoundResponseHelper;
import com.meltarix.portal.commands.mail.rest.SearchRequestExecutor;
import com.meltarix.portal.commands.mail.rest.TextBodyDownloader;
import com.meltarix.portal.database.orm.Mail;
import com.meltarix.portal.database.orm.MailFolder;
import com.meltarix.portal.database.repositories.FolderRepository;
import com.meltarix.portal.database.repositories.MailRepository;
import com.meltarix.portal.featuretoggle.FeatureEnum;
import com.meltarix.portal.featuretoggle.FeatureManager;
import com.meltarix.portal.model.Folder;
import com.meltarix.portal.model.Folder.ImapFolder;
import com.meltarix.portal.notifications.message.MessageNotificationManager;
import com.meltarix.portal.push.PushProblemTracker;
import com.meltarix.portal.tracking.MailTrackerSections;
import com.meltarix.portal.trackingcrashes.CrashManager;
import com.meltarix.portal.util.CustomSchedulers;

import io.reactivex.BackpressureStrategy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.PredicateUtils;

import timber.log.Timber;

import static com.meltarix.portal.tracking.MailTrackerSections.MAILSYNC_FAILURE;
import static com.meltarix.portal.tracking.MailTrackerSections.MAILSYNC_INTERNAL_FAILURE;
import static com.meltarix.portal.tracking.MailTrackerSections.MAILSYNC_LOAD_MORE_FAILURE;

/**
 * Implements FolderSync on top of command objects from CommandFactory; the methods here run
 * blocking network and database work on whatever thread calls them, except sync(), which hands the
 * work to a per-folder thread.
 */
class BaseFolderSync implements FolderSync {
    /**
     * Number of headers fetched on an initial sync and on a small-folder refresh; it is also the
     * batch cap for downloading missing mails and the count below which a refresh refetches the
     * newest page instead of asking for changes since the sync point.
     */
    static final int PAGE_SIZE_INITIAL = 25;

    /**
     * Default number of older headers fetched by loadMore, unless the debug override in
     * SyncPreferences supplies another size.
     */
    static final int PAGE_SIZE = 10;

    /**
     * Default floor for how many mails removeOldMessages keeps; the effective limit is raised to
     * the last synced count of the folder.
     */
    static final int MAXIMUM_NUMBER_OF_MAILS_TO_KEEP_SYNCED = 500;

    /**
     * Passed to SearchByMailIdTermBuilder when building the query that fetches missing mails by
     * id.
     */
    static final int SEARCH_LIMIT = 100;

    protected final FolderRepository folderRepository;

    private final RestMessageHeaderPersister restMessageHeaderPersister;

    private final MessageNotificationManager messageNotificationManager;

    private final MailRepository mailRepository;

    private final SyncPreferences syncPreferences;

    private final CommandFactory commandFactory;

    private final SyncChangeSetCalculator syncChangeSetCalculator;

    private final UimInboxAdLoader uimInboxAdLoader;

    private final InboxAdDeleter inboxAdDeleter;

    private final MailSyncExceptionHandler mailSyncExceptionHandler;

    private final SearchRequestExecutor searchRequestExecutor;

    private final Tracker tracker;

    private final TextBodyDownloader textBodyDownloader;

    private final FeatureManager featureManager;

    private final CrashManager crashManager;

    private final Preferences preferences;

    /**
     * Allows at most one recursive resync per preSync call; it is one flag for the whole instance,
     * so a retry in one folder also blocks retries in other folders until preSync runs again.
     */
    private boolean retrySync = true;

    private final PushProblemTracker problemTracker;

    /**
     * One relay per folder id, created lazily in sync() and never removed, so each folder keeps
     * its subscriber and thread for the life of this instance.
     */
    @SuppressLint("UseSparseArrays")
    private final Map<Long, PublishRelay<SyncRun>> processorMap = new ConcurrentHashMap<>();

    /**
     * Last synced-mail count per folder id, written after each refresh and loadMore;
     * getMaximumNumberOfMailsToKeepInSync uses it so that mails paged in by loadMore are not
     * trimmed on the next refresh.
     */
    @SuppressLint("UseSparseArrays")
    private final Map<Long, Integer> currentNumberOfMailsMap = new ConcurrentHashMap<>();

    BaseFolderSync(RestMessageHeaderPersister restMessageHeaderPersister,
            MessageNotificationManager messageNotificationManager,
            FolderRepository folderRepository,
            MailRepository mailRepository,
            SyncPreferences syncPreferences,
            CommandFactory commandFactory,
            SyncChangeSetCalculator syncChangeSetCalculator,
            UimInboxAdLoader uimInboxAdLoader,
            InboxAdDeleter inboxAdDeleter,
            MailSyncExceptionHandler mailSyncExceptionHandler,
            SearchRequestExecutor searchRequestExecutor,
            Tracker tracker,
            FeatureManager featureManager,
            TextBodyDownloader textBodyDownloader,
            PushProblemTracker problemTracker,
            CrashManager crashManager,
            Preferences preferences
    ) {
        this.restMessageHeaderPersister = restMessageHeaderPersister;
        this.messageNotificationManager = messageNotificationManager;
        this.folderRepository = folderRepository;
        this.mailRepository = mailRepository;
        this.syncPreferences = syncPreferences;
        this.commandFactory = commandFactory;
        this.syncChangeSetCalculator = syncChangeSetCalculator;
        this.uimInboxAdLoader = uimInboxAdLoader;
        this.inboxAdDeleter = inboxAdDeleter;
        this.mailSyncExceptionHandler = mailSyncExceptionHandler;
        this.searchRequestExecutor = searchRequestExecutor;
        this.tracker = tracker;
        this.featureManager = featureManager;
        this.textBodyDownloader = textBodyDownloader;
        this.problemTracker = problemTracker;
        this.crashManager = crashManager;
        this.preferences = preferences;
    }

    /**
     * Builds the SyncPreferences from the context; the other dependencies are passed through
     * unchanged.
     */
    public static BaseFolderSync createBaseFolderSync(Context context,
            FolderRepository folderRepository,
            MailRepository mailRepository,
            UimInboxAdLoader uimInboxAdLoader,
            InboxAdDeleter inboxAdDeleter,
            MailSyncExceptionHandler mailSyncExceptionHandler,
            SearchRequestExecutor searchRequestExecutor,
            MessageNotificationManager messageNotificationManager,
            CommandFactory commandFactory,
            SyncChangeSetCalculator syncChangeSetCalculator,
            Tracker tracker,
            FeatureManager featureManager,
            TextBodyDownloader textBodyDownloader,
            RestMessageHeaderPersister restMessageHeaderPersister,
            PushProblemTracker problemTracker,
            CrashManager crashManager,
            Preferences preferences) {
        SyncPreferences syncPreferences = new SyncPreferences(context);
        return new BaseFolderSync(restMessageHeaderPersister,
                messageNotificationManager, folderRepository, mailRepository,
                syncPreferences,
                commandFactory, syncChangeSetCalculator, uimInboxAdLoader,
                inboxAdDeleter, mailSyncExceptionHandler,
                searchRequestExecutor,
                tracker,
                featureManager,
                textBodyDownloader,
                problemTracker,
                crashManager,
                preferences);
    }

    /**
     * Re-arms the single retry allowed by shouldRetrySync and never vetoes the sync.
     */
    @Override
    public boolean preSync(MailSyncAccount mailSyncAccount, Folder folder) {
        retrySync = true;
        return true;
    }


    /**
     * Returns at once. The actual sync runs later on the folder's own thread, so callers cannot
     * tell when it finishes or whether it failed.
     */
    @Override
    @SuppressLint("CheckResult")
    public void sync(MailSyncAccount mailSyncAccount, Folder folder) {
        Timber.d("Sync is triggered for folder: %s", folder);
        Long folderId = folder.getFolderId();


        // Double-checked lookup: the unsynchronized read is the fast path, and the second read
        // inside the lock stops two callers from both creating and subscribing a relay for the
        // same folder.
        PublishRelay<SyncRun> relay = processorMap.get(folderId);
        if (relay == null) {
            synchronized (processorMap) {
                relay = processorMap.get(folderId);
                if (relay == null) {
                    Timber.d("Create new PublishRelay for folder %s", folderId);

                    relay = PublishRelay.create();
                    // Each new relay gets its own single-thread scheduler, and a prefetch of 1
                    // means that while a sync runs at most one further request waits and newer
                    // requests replace it.
                    relay.toFlowable(BackpressureStrategy.LATEST)
                            // one sync at a time per folder, only the latest pending request is kept
                            .observeOn(CustomSchedulers.newSingleThreadExecutorScheduler(), false, 1)
                            .subscribe(syncRun -> {
                                Timber.d("Start sync for folder %s", syncRun);
                                syncFolderInternal(syncRun.getAccount(), syncRun.getFolderId());
                                Timber.d("Finished sync for folder %s", syncRun);
                            }, throwable -> {
                                        // Reached only when something escapes the catch blocks
                                        // inside syncFolderInternal; the account id reported is
                                        // that of the call that first created this relay, not of
                                        // the current run.
                                        Timber.e(throwable, "Error while Syncing:");
                                        Throwable exception = throwable;
                                        // A RequestException is unwrapped one level, and IO
                                        // failures or a missing cause are not tracked.
                                        if (exception instanceof RequestException) {
                                            exception = exception.getCause();
                                        }
                                        if (exception != null && !(exception instanceof IOException)) {
                                            trackMailSyncError(MAILSYNC_FAILURE, exception.getClass().getSimpleName(), mailSyncAccount.getAccountId());
                                        }
                                    }
                            );
                    processorMap.put(folderId, relay);
                }
            }
        }

        // Emits after the subscriber is attached, so the very first request for a folder is not
        // lost.
        relay.accept(new SyncRun(mailSyncAccount, folderId, false));
    }

    /**
     * Does one refresh of a folder and always finishes by recording success or failure in the
     * folder's sync state and tracking any failure. It is also called recursively from
     * handleSyncResponse for the single retry.
     */
    protected void syncFolderInternal(MailSyncAccount account, long folderId) {
        Throwable throwable = null;
        boolean successful = true;
        // Looked up outside the try; if the folder is missing, the try body does nothing and the
        // finally block still records the sync as successful.
        MailFolder mailFolder = folderRepository.getMailFolder(new ImapFolder(folderId));
        try {
            if (mailFolder != null) {

                FolderNotFoundResponseHelper
                        .verifyFolderMatchesAccount(crashManager, account, mailFolder, true);

                // The sync point is the date of the oldest synced mail as stored by the
                // repository, with hidden mails counted only when no visible one exists.
                Long syncPoint = findSyncPoint(account, folderId);
                Timber.d("Sync found the sync point: %s for folderId %s name %s", syncPoint, String
                        .valueOf(folderId), mailFolder.getName());

                // Without a stored etag or any sync point there is nothing to diff against, so the
                // newest PAGE_SIZE_INITIAL headers are downloaded instead.
                if (isInitialSync(mailFolder, syncPoint)) {
                    RestMessagesHeadersListResponse response = commandFactory.getDownloadMessagesSyncCommand(
                            account.getAccountUuid(),
                            mailFolder.getUid(),
                            PAGE_SIZE_INITIAL).doCommand();
                    handleInitialSyncResponse(account, mailFolder, response);
                } else {
                    // Trimming runs before counting and before re-reading the sync point, because
                    // removing old mails changes both.
                    removeOldMessages(account, mailFolder);
                    int existingMailInFolderCount = mailRepository.getNumberOfSyncedMails(account.getAccountUuid(), new ImapFolder(folderId));
                    syncPoint = findSyncPoint(account, folderId);
                    RestMessagesHeadersListResponse syncResponse;
                    // With fewer than 25 local mails, for example 12 after a trim, the newest 25
                    // are simply fetched again; only a fuller folder asks for changes after the
                    // sync point.
                    if (existingMailInFolderCount < PAGE_SIZE_INITIAL) {
                        syncResponse = commandFactory.getSimpleDownloadMessagesSyncCommand(
                                account.getAccountUuid(),
                                mailFolder.getUid(),
                                PAGE_SIZE_INITIAL,
                                mailFolder.getEtag()).doCommand();
                    } else {
                        syncResponse = commandFactory.getDownloadMessagesAfterWithRevisionSyncCommand(
                                account.getAccountUuid(),
                                mailFolder.getUid(),
                                syncPoint,
                                mailFolder.getEtag()).doCommand();
                    }
                    // updateEtag is true here, so a modified response also stores the new folder
                    // etag.
                    handleSyncResponse(account, mailFolder, syncResponse, syncPoint, true);
                    int syncedMailCount = mailRepository.getNumberOfSyncedMails(account.getAccountUuid(), new ImapFolder(folderId));
                    // Stored after the response is handled so the next trim keeps at least this
                    // many mails.
                    currentNumberOfMailsMap.put(folderId, syncedMailCount);
                }
                problemTracker.folderRefreshed(mailFolder.getUid());
            }
        } catch (CommandException e) {
            // A CommandException is reported by its cause when it has one, so tracking sees the
            // underlying error type.
            successful = false;
            if (e.getCause() != null) {
                throwable = e.getCause();
            } else {
                throwable = e;
            }
            Timber.e(e, "Folder sync failed");
        } catch (Exception e) {
            successful = false;
            throwable = e;
            // Any other exception is offered to the device-full handler before being tracked.
            mailSyncExceptionHandler.handleDeviceFullException(account.getAccountUuid(), e, mailFolder.getPath());
        } finally {
            // Runs on every path, including the recursive retry, so the folder's sync state always
            // reflects the last attempt.
            folderRepository.updateBaseFolderSyncState(new ImapFolder(folderId), successful);
            // A null throwable, meaning success, is ignored by the tracker method.
            unwrapAndTrackSyncException(MAILSYNC_INTERNAL_FAILURE, throwable, account.getAccountId());
        }
    }

    /**
     * Prefers the sync point of visible mails and falls back to one that also counts hidden mails,
     * so a folder whose synced mails are all hidden is not treated as never synced.
     */
    private Long findSyncPoint(MailSyncAccount account, long folderId) {
        Long syncPoint = mailRepository.getSyncPointDateMillis(account.getAccountUuid(), new ImapFolder(folderId));
        if (syncPoint == null) {
            syncPoint = mailRepository.getSyncPointDateMillisIncludingHiddenMails(account.getAccountUuid(),
                    new ImapFolder(folderId));
        }
        return syncPoint;
    }

    /**
     * Either a missing etag or a missing sync point forces an initial sync; having one without the
     * other is not enough for an incremental refresh.
     */
    private static boolean isInitialSync(MailFolder mailFolder, Long syncPoint) {
        return StringUtils.isEmpty(mailFolder.getEtag()) || syncPoint == null;
    }

    /**
     * Fetches one page of older headers before the current sync point and merges them like a
     * refresh, but without storing the returned etag.
     */
    @Override
    public void loadMore(MailSyncAccount account, Folder folder) {
        Throwable throwable = null;
        // The cast runs outside the try, so a folder that is not an ImapFolder throws to the
        // caller without any sync-state update.
        ImapFolder imapFolder = (ImapFolder) folder;
        MailFolder mailFolder = folderRepository.getMailFolder(imapFolder);
        // Unlike findSyncPoint, this uses only the visible-mail sync point, with no hidden-mail
        // fallback.
        Long syncPoint = mailRepository.getSyncPointDateMillis(account.getAccountUuid(), imapFolder);
        try {
            FolderNotFoundResponseHelper.verifyFolderMatchesAccount(crashManager, account, mailFolder, true);
            RestMessagesHeadersListResponse syncResponse =
                    commandFactory.getDownloadMessagesBeforeSyncCommand(
                            account.getAccountUuid(),
                            mailFolder.getUid(),
                            getPageSize(),
                            syncPoint).doCommand();
            // updateEtag is false so that paging back does not replace the etag that the next
            // incremental refresh relies on.
            handleSyncResponse(account, mailFolder, syncResponse, syncPoint, false);
            int syncedMailCount = mailRepository.getNumberOfSyncedMails(account.getAccountUuid(), imapFolder);
            currentNumberOfMailsMap.put(imapFolder.getFolderId(), syncedMailCount);
        } catch (CommandException e) {
            Timber.e(e, "Load more mails failed");
            if (e.getCause() != null) {
                throwable = e.getCause();
            } else {
                throwable = e;
            }
        } catch (Exception e) {
            mailSyncExceptionHandler.handleDeviceFullException(account.getAccountUuid(), e, mailFolder.getPath());
            throwable = e;
        } finally {

            // Records false even after a successful page load, unlike syncFolderInternal, which
            // records the real outcome.
            folderRepository.updateBaseFolderSyncState(imapFolder, false);
            unwrapAndTrackSyncException(MAILSYNC_LOAD_MORE_FAILURE, throwable, account.getAccountId());
        }
    }

    /**
     * Applies a header list response to the local folder. If the response is null nothing happens;
     * otherwise expired inbox ads are deleted, text bodies are downloaded and a notification is
     * considered on every call, while the diff, persistence, retry, missing-mail fetch and etag
     * update run only when the server reports the folder as modified.
     */
    private void handleSyncResponse(MailSyncAccount account,
            MailFolder folder,
            RestMessagesHeadersListResponse response,
            Long syncPoint,
            boolean updateEtag) throws CommandException {
        if (response != null) {
            Account messageAccount = preferences.getAccount(account.getAccountUuid());
            boolean modified = response.isModified();

            // Runs even for unmodified responses, so expiry of inbox ads does not depend on mail
            // changes.
            inboxAdDeleter.deleteExpiredInboxAdsBlocking(
                    messageAccount,
                    folder.toImapFolder());
            if (modified) {

                //TODO: This should be done chunked
                Set<String> remoteIds = commandFactory.getGetMessagesAfterIdsSyncCommand(
                        account.getAccountUuid(),
                        folder.getUid(),
                        syncPoint,
                        null).doCommand();

                // The change set compares the response and the full remote id set after the sync
                // point against the folder's current local state and stored etag.
                SyncChangeSet syncChangeSet = syncChangeSetCalculator
                        .calculateChangeSetForFolder(
                                account,
                                folder.toImapFolder(),
                                folder.getEtag(),
                                response,
                                remoteIds
                        );

                uimInboxAdLoader.retrieveInboxAdsForAllFolders(messageAccount);
                // Deletes, updates and inserts are persisted in one call after the inbox ads have
                // been refreshed for all folders.
                restMessageHeaderPersister.updateFolder(
                        account.getAccountId(),
                        account.getAccountUuid(),
                        folder.toImapFolder(),
                        syncChangeSet.getMessagesToDelete(),
                        syncChangeSet.getMessagesToUpdate(),
                        syncChangeSet.getMessagesToInsert()
                );

                Timber.d("Subsequent sync results: toInsert: " + syncChangeSet.getMessagesToInsert().size()
                        + " toUpdate: " + syncChangeSet.getMessagesToUpdate().size()
                        + " toDelete: " + syncChangeSet.getMessagesToDelete().size());


                // A non-empty folder whose diff produced neither inserts nor updates triggers one
                // nested resync; retrySync is cleared first so that the nested call cannot recurse
                // again.
                if (shouldRetrySync(folder, syncChangeSet)) {
                    Timber.d("Sync request returned no mails, but the count is not 0, restart initial sync");
                    retrySync = false;
                    // The nested call runs before this method stores the new etag, so it reads the
                    // folder with its previous etag.
                    syncFolderInternal(account, folder.getId());
                }

                // Uses the same remote id set fetched above, so missing mails are judged against
                // the server state of this run.
                handleMissingMails(account, folder, detectMissingMails(account, folder, remoteIds));

                if (updateEtag) {
                    folderRepository.updateFolderEtag(folder.toImapFolder(), response.getEtag());
                }
            }

            // Text bodies are downloaded after any header changes have been persisted, so new
            // mails get their bodies in the same run.
            downloadMessagesTextBody(account.getAccountUuid(), account.getAccountId(), folder.getId());
            maybeShowNotification(messageAccount, modified);
        }
    }

    /**
     * Returns remote ids, in remote order, from the position of the first local uid onward that
     * are not present locally. For example, remote [a, b, c, d] and local [c, e] give firstMatch
     * 2, the remaining [c, d] minus [c, e] leaves [d]. If the first local uid is not found in the
     * remote set, indexOf gives -1 and the whole remote set is compared. If either side is empty,
     * the result is an empty list.
     */
    protected List<String> detectMissingMails(MailSyncAccount account, MailFolder folder, Set<String> remoteIds) {
        List<String> missingMailUids;
        List<String> mailUids = mailRepository.getRemoteMailUids(folder.toImapFolder(), account.getAccountId());
        if (!mailUids.isEmpty() && !remoteIds.isEmpty()) {
            // Only the first element of the local uid list is matched, so the result depends on
            // the order that getRemoteMailUids returns.
            int firstMatch = IterableUtils.indexOf(remoteIds, PredicateUtils.equalPredicate(mailUids.iterator().next()));
            Iterable<String> remoteMailIdsSinceMissingMails = remoteIds;
            if (firstMatch > 0) {
                remoteMailIdsSinceMissingMails = IterableUtils.skippingIterable(remoteIds, firstMatch);
            }
            missingMailUids = new ArrayList<>(CollectionUtils.subtract(remoteMailIdsSinceMissingMails, mailUids));
        } else {
            missingMailUids = new ArrayList<>();
        }
        return missingMailUids;
    }

    /**
     * Fetches at most PAGE_SIZE_INITIAL missing mails per call; for example, with 30 missing, the
     * first 25 are downloaded and the last 5 are left for a later run.
     */
    protected void handleMissingMails(MailSyncAccount account, MailFolder folder, List<String> missingMailUids) {
        Timber.w("There are %s missing mails in the list of %s.", missingMailUids.size(), folder.getName());
        if (missingMailUids.size() > PAGE_SIZE_INITIAL) {
            List<String> missingMailUidsSubList = missingMailUids.subList(0, PAGE_SIZE_INITIAL);
            downloadMissingMails(account, folder, missingMailUidsSubList);
            // The last uid of the fetched batch marks how far this run got; if that mail did not
            // arrive locally, the synced-state update below is skipped.
            String lastMailUid = missingMailUidsSubList.get(missingMailUidsSubList.size() - 1);
            Mail mail = mailRepository.getMail(folder.toImapFolder(), lastMailUid);
            if (mail != null) {
                // Passes that mail's internal date with false to the synced-state update, then
                // collects the matching mail ids and resets the etags of the virtual folders that
                // contain them, so those views are refetched.
                mailRepository.updateMailsSyncedState(folder.toImapFolder(), mail.getInternalDate(), false);
                List<Long> syncedMailIds = mailRepository.getMailsBySyncedState(folder.toImapFolder(), mail.getInternalDate(), false);
                List<Folder.VirtualFolder> virtualFolders = folderRepository.getVirtualFolderIds(syncedMailIds);
                folderRepository.resetVirtualFoldersEtags(virtualFolders);
            }

        } else if (!missingMailUids.isEmpty()) {
            downloadMissingMails(account, folder, missingMailUids);
        }
    }

    /**
     * Searches the whole account by mail id and inserts only the results whose key is a suffix of
     * this folder's uid; results for other folders are dropped.
     */
    protected void downloadMissingMails(MailSyncAccount account, MailFolder folder, Collection<String> missingMailUids) {
        try {
            // TODO: folder should be directly filtered on SQLite select index
            String compositeMailQueryRepresentation = SearchByMailIdTermBuilder
                    .generateCompositeMailQueryRepresentation(missingMailUids, SEARCH_LIMIT);
            // Only a CommandException is caught here; other exceptions propagate into the caller's
            // sync failure handling.
            Map<String, List<RestMessageHeaderResponse>> result = searchRequestExecutor
                    .searchForMessages(account.getAccountUuid(), compositeMailQueryRepresentation);
            for (Map.Entry<String, List<RestMessageHeaderResponse>> pair : result.entrySet()) {
                if (folder.getUid().endsWith(pair.getKey())) {
                    Timber.e("Adding mails to folder");
                    restMessageHeaderPersister.insertMailsToFolder(
                            account.getAccountId(),
                            account.getAccountUuid(),
                            folder.toImapFolder(),
                            pair.getValue());
                    // Marks the folder's sync state as unsuccessful after each insert, as loadMore
                    // does, even though the insert itself went through.
                    folderRepository.updateBaseFolderSyncState(folder.toImapFolder(), false);
                }
            }
        } catch (CommandException e) {
            Timber.e(e, "Search for missing mails failed");
            Throwable throwable = e;
            if (e.getCause() != null) {
                throwable = e.getCause();
            }
            // Tracked under its own section, so a failed missing-mail search does not fail the
            // surrounding sync.
            unwrapAndTrackSyncException(MailTrackerSections.MAILSYNC_DOWNLOAD_MISSING_MAILS_FAILURE, throwable, account.getAccountId());
        }
    }

    /**
     * Deleted messages alone still count as an empty diff, so a run that only removed mails can
     * also trigger the retry.
     */
    private boolean shouldRetrySync(MailFolder folder, SyncChangeSet syncChangeSet) {
        return !folder.isEmpty() &&
                syncChangeSet.getMessagesToInsert().isEmpty() &&
                syncChangeSet.getMessagesToUpdate().isEmpty() &&
                retrySync;
    }

    /**
     * A QueueException is only logged, so a failed body download never fails the header sync.
     */
    private void downloadMessagesTextBody(String accountUuid, long accountId, long folderId) {
        try {
            ImapFolder folder = new ImapFolder(folderId);
            textBodyDownloader.download(accountUuid, accountId, folder);
        } catch (QueueException e) {
            Timber.e(e, "Error while downloading body previews");
        }
    }

    /**
     * Notifies only when the server reported changes and the notification manager says an update
     * is needed.
     */
    private void maybeShowNotification(Account messageAccount, boolean modified) {
        if (modified && messageNotificationManager.isNotificationUpdateNecessary(messageAccount)) {
            messageNotificationManager.showNotificationAboutNewMailsIfEnabled(messageAccount);
        }
    }

    /**
     * A response with mails inserts them and stores the server total and etag; an empty response
     * deletes every local mail in the folder and stores a count of 0 with the new etag. A null
     * response changes nothing, so the next run tries an initial sync again.
     */
    private void handleInitialSyncResponse(MailSyncAccount account, MailFolder folder,
            RestMessagesHeadersListResponse response) {
        long folderId = folder.getId();
        if (response != null) {
            Timber.d("Initial sync loaded " + response.getMails().size() + " mails.");

            if (response.hasMails()) {
                //TODO: Handle exceptions
                restMessageHeaderPersister.insertMailsToFolder(
                        account.getAccountId(),
                        account.getAccountUuid(),
                        folder.toImapFolder(),
                        response.getMails());
                folderRepository.updateFolderData(folder.toImapFolder(), response.getTotalCount(), response.getEtag());

                downloadMessagesTextBody(account.getAccountUuid(), account.getAccountId(), folderId);
                // Passes true as modified, because every mail inserted by an initial sync is new
                // to the device.
                maybeShowNotification(preferences.getAccount(account.getAccountId()), true);
            } else {
                mailRepository.deleteAllMailsInFolder(folder.toImapFolder());
                folderRepository.updateFolderData(folder.toImapFolder(), 0, response.getEtag());
            }
        }
    }

    /**
     * The debug override replaces the page size of loadMore only; the initial page size stays
     * fixed.
     */
    private int getPageSize() {
        return syncPreferences.isDebugOverrideEnabled()
                ? syncPreferences.getDebugPageSize() : PAGE_SIZE;
    }

    /**
     * Returns whichever is larger, the keep limit or the last synced count. For example, a limit
     * of 500 with 620 synced mails keeps 620; with no recorded count it keeps 500; with a debug
     * limit of 50 and 30 synced mails it keeps 50.
     */
    private int getMaximumNumberOfMailsToKeepInSync(long folderId) {
        int keepLimit = syncPreferences.isDebugOverrideEnabled()
                ? syncPreferences.getDebugSyncPoint() : MAXIMUM_NUMBER_OF_MAILS_TO_KEEP_SYNCED;
        Integer syncedMailCount = currentNumberOfMailsMap.get(folderId);
        return Math.max(keepLimit, syncedMailCount != null ? syncedMailCount : 0);
    }

    /**
     * Removes mails beyond the keep limit and resets the etags of the virtual folders the
     * repository reports for them, so those views are refetched.
     */
    private void removeOldMessages(MailSyncAccount account, MailFolder mailFolder) {
        List<Folder.VirtualFolder> syncedVirtualFolders =
                mailRepository.removeRemovableMessagesOutsideOfSyncInterval(account.getAccountUuid(), mailFolder.toImapFolder(),
                        getMaximumNumberOfMailsToKeepInSync(mailFolder.getId()));
        folderRepository.resetVirtualFoldersEtags(syncedVirtualFolders);
    }

    /**
     * Only one RequestException layer is unwrapped. A null throwable or cause, or any IOException,
     * is not tracked at all.
     */
    private void unwrapAndTrackSyncException(TrackerSection section, Throwable throwable, long accountId) {
        Throwable exception = throwable;
        if (exception instanceof RequestException) {
            exception = exception.getCause();
        }
        if (exception != null && !(exception instanceof IOException)) {
            String exceptionString;
            // A response-code error is reported as its class name, an underscore and its message,
            // so different server codes are tracked separately; other errors are reported by their
            // class name only.
            if (exception instanceof ResponseCodeException) {
                exceptionString = exception.getClass().getSimpleName() + "_" + exception.getMessage();
            } else {
                exceptionString = exception.getClass().getSimpleName();
            }
            trackMailSyncError(section, exceptionString, accountId);
        }
    }

    /**
     * Sends the error to the tracker only when the MAIL_SYNC_ERROR_TRACKING feature is enabled;
     * otherwise it is only written to the local log.
     */
    private void trackMailSyncError(TrackerSection section, String exception, long accountId) {
        if (featureManager.isFeatureEnabled(FeatureEnum.MAIL_SYNC_ERROR_TRACKING)) {
            tracker.callTracker(accountId, section,
                    "errtype=" + exception);
        } else {
            Timber.w(exception, "Unreported mail sync error at %s", section);
        }

    }
}
