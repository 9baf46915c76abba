/*
 * Creates the FolderSync for real folders. It passes its seventeen dependencies unchanged, in the
 * same order, to BaseFolderSync.createBaseFolderSync. The result serves as FolderSyncManager's
 * baseFolderSync, which that class picks for every Folder.ImapFolder.
 */
package com.meltarix.portal.core.restmail.sync

import android.content.Context
import com.meltarix.portal.account.Preferences
import com.meltarix.portal.ads.inboxad.InboxAdDeleter
import com.meltarix.portal.ads.inboxad.UimInboxAdLoader
import com.meltarix.portal.android.mail.mailsync.operation.RestMessageHeaderPersister
import com.meltarix.portal.android.mail.mailsync.sync.FolderSync
import com.meltarix.portal.android.mail.tracking.Tracker
import com.meltarix.portal.commands.mail.CommandFactory
import com.meltarix.portal.commands.mail.rest.SearchRequestExecutor
import com.meltarix.portal.commands.mail.rest.TextBodyDownloader
import com.meltarix.portal.database.repositories.FolderRepository
import com.meltarix.portal.database.repositories.MailRepository
import com.meltarix.portal.featuretoggle.FeatureManager
import com.meltarix.portal.notifications.message.MessageNotificationManager
import com.meltarix.portal.push.PushProblemTracker
import com.meltarix.portal.trackingcrashes.CrashManager

/**
 * Makes the sync of real (IMAP) folders; the class itself is visible in this package only.
 */
object BaseFolderSyncs {

    /**
     * JvmStatic lets Java callers write BaseFolderSyncs.create without INSTANCE. The arguments are
     * passed by position, so adding or reordering a parameter means changing createBaseFolderSync
     * the same way. If two neighbouring parameters share a type, a swap would still compile.
     */
    @JvmStatic
    fun create(
        context: Context,
        folderRepository: FolderRepository,
        mailRepository: MailRepository,
        uimInboxAdLoader: UimInboxAdLoader,
        inboxAdDeleter: InboxAdDeleter,
        mailSyncExceptionHandler: MailSyncExceptionHandler,
        searchRequestExecutor: SearchRequestExecutor,
        messageNotificationManager: MessageNotificationManager,
        commandFactory: CommandFactory,
        syncChangeSetCalculator: SyncChangeSetCalculator,
        tracker: Tracker,
        featureManager: FeatureManager,
        textBodyDownloader: TextBodyDownloader,
        restMessageHeaderPersister: RestMessageHeaderPersister,
        problemTracker: PushProblemTracker,
        crashManager: CrashManager,
        preferences: Preferences,
    ): FolderSync = BaseFolderSync.createBaseFolderSync(
        context, folderRepository, mailRepository, uimInboxAdLoader, inboxAdDeleter, mailSyncExceptionHandler,
        searchRequestExecutor, messageNotificationManager, commandFactory, syncChangeSetCalculator, tracker,
        featureManager, textBodyDownloader, restMessageHeaderPersister, problemTracker, crashManager, preferences,
    )
}
