/*
 * Runs the detail screen for one mail. It turns the stored mail into view items and publishes
 * them, along with body, loading, attachment, PGP, read-receipt and smart-header state, through
 * LiveData getters the fragment observes. Mail data arrives on two paths: the repository flow
 * started in init, and the `processor` relay that `reloadMail` feeds. Both paths end in
 * `initMail`, which stores `currentMail`, refreshes the mail's folder and branches to the ad or
 * the regular mail path. Flags such as `loadedBody`, `inlineAttachmentsLoaded` and
 * `isSuccessfulDecrypted` carry state across repeated `initMail` calls. Most user actions
 * dereference `currentMail` with `!!`, so they need a mail to have loaded first.
 */
package com.meltarix.portal.ui.maildetails

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.map
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jakewharton.rxrelay2.PublishRelay
import com.meltarix.portal.account.Account
import com.meltarix.portal.account.Preferences
import com.meltarix.portal.android.database.room.dao.InboxAdDao
import com.meltarix.portal.android.lib.architecture.SingleLiveData
import com.meltarix.portal.android.lib.commands.RxCommandExecutor
import com.meltarix.portal.android.lib.moduleintegrator.host.model.HostTrackerSection
import com.meltarix.portal.android.lib.string.StringUtils
import com.meltarix.portal.android.lib.util.Optional
import com.meltarix.portal.android.mail.mailsync.response.Loading
import com.meltarix.portal.android.mail.mailsync.response.MailUriHelper
import com.meltarix.portal.android.mail.mailsync.response.NotLoaded
import com.meltarix.portal.android.mail.mailsync.response.SmartActionsLoadingState
import com.meltarix.portal.android.mail.operationqueue.helper.ConnectivityManagerWrapper
import com.meltarix.portal.android.mail.tracking.DisplayedMailState
import com.meltarix.portal.android.mail.tracking.MailModuleTracker
import com.meltarix.portal.android.mail.types.FolderTypes
import com.meltarix.portal.cloud.SmartDriveCredentials
import com.meltarix.portal.commands.mail.rest.SendDenyDispositionNotificationRestCommand
import com.meltarix.portal.commands.mail.rest.SendDispositionNotificationRestCommand
import com.meltarix.portal.core.SmartActionsService
import com.meltarix.portal.database.MailListItemTypeHelper
import com.meltarix.portal.database.orm.Mail
import com.meltarix.portal.database.orm.MailFolder
import com.meltarix.portal.database.providers.clients.MailProviderClient
import com.meltarix.portal.database.repositories.AttachmentRepository
import com.meltarix.portal.database.repositories.FolderRepository
import com.meltarix.portal.database.repositories.MailRepository
import com.meltarix.portal.event.PublicKeyAttachmentEvent
import com.meltarix.portal.helper.FolderHelper
import com.meltarix.portal.helper.FolderHelperWrapper
import com.meltarix.portal.helper.InlineAttachmentDownloader
import com.meltarix.portal.model.Folder
import com.meltarix.portal.service.PersistentCommandEnqueuer
import com.meltarix.portal.smartinbox.SmartHeaderType
import com.meltarix.portal.tracking.MailTrackerSections
import com.meltarix.portal.tracking.TrackingModulePlugin
import com.meltarix.portal.trackingcrashes.CrashManager
import com.meltarix.portal.ui.attachment.Attachment
import com.meltarix.portal.ui.attachment.bottomview.AttachmentListItemRepresentation
import com.meltarix.portal.ui.attachment.preview.AttachmentSaveStatus
import com.meltarix.portal.ui.attachment.preview.AttachmentSaveToCloudEvent
import com.meltarix.portal.ui.attachment.preview.AttachmentStatusWrapper
import com.meltarix.portal.ui.attachment.preview.SaveAttachmentToFile
import com.meltarix.portal.ui.maildetails.viewitem.AskForPasswordViewItem
import com.meltarix.portal.ui.maildetails.viewitem.DecryptionErrorViewItem
import com.meltarix.portal.ui.maildetails.viewitem.InboxAdViewItem
import com.meltarix.portal.ui.maildetails.viewitem.LoadingViewItem
import com.meltarix.portal.ui.maildetails.viewitem.MailBodyItem
import com.meltarix.portal.ui.maildetails.viewitem.MailViewItem
import com.meltarix.portal.ui.maildetails.viewitem.PgpSignatureViewItem
import com.meltarix.portal.ui.maildetails.viewitem.PublicKeyImportWidgetItem
import com.meltarix.portal.ui.smartinbox.SmartInboxPermissionStore
import com.meltarix.portal.util.OpenedFrom
import com.meltarix.portal.util.viewmodel.Event
import de.web.mobile.android.mail.R
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.asFlow
import kotlinx.coroutines.rx2.awaitSingle
import org.apache.commons.collections4.set.UnmodifiableSet
import timber.log.Timber

/**
 * The `mailId` parameter starts the repository flow and is the fallback in `loadMail`. `folder` is
 * the folder the screen was opened with and is used for conversion and tracking, while the mail's
 * own folder is loaded separately into `_currentMailFolderLiveData`. `backgroundDispatcher` runs
 * the view-item conversion and the plain-text body read, and defaults to `Dispatchers.Default`.
 */
@SuppressLint("CheckResult")
class MailViewFragmentViewModel(
    private val mailId: Long,
    private val trackerHelper: MailModuleTracker,
    private val persistentCommandEnqueuer: PersistentCommandEnqueuer,
    private val mailProviderClient: MailProviderClient,
    private val inboxAdDao: InboxAdDao,
    private val mailViewItemConverter: MailViewItemConverter,
    private val preferences: Preferences,
    private val rxCommandExecutor: RxCommandExecutor,
    private val messageBodyDownloader: MailBodyDownloader,
    private val externalContentManager: ExternalContentManager,
    private val connectivityManagerWrapper: ConnectivityManagerWrapper,
    private val inlineResourceConverter: InlineResourceConverter,
    private val pgpInviteDelegate: PgpInviteDelegate?,
    private val pgpBodyDelegate: PgpBodyDelegate,
    private val inlineAttachmentDownloader: InlineAttachmentDownloader,
    private val folderHelperWrapper: FolderHelperWrapper,
    private val mailPrinter: MailPrinter,
    private val newsletterUnsubscribeCommandProvider: NewsletterUnsubscribeCommandProvider,
    internal val attachmentRepository: AttachmentRepository,
    private val smartInboxPermissionStore: SmartInboxPermissionStore,
    private val folder: Folder?,
    private val mailRepository: MailRepository,
    private val trackingModulePlugin: TrackingModulePlugin,
    private val saveAttachmentToFile: SaveAttachmentToFile,
    private val crashManager: CrashManager,
    private val smartActionsService: SmartActionsService,
    private val folderRepository: FolderRepository,
    private val backgroundDispatcher: CoroutineDispatcher = Dispatchers.Default
) : ViewModel() {

    // Copied into each `SmartHeaderFragmentData` that `showSmartInboxTeaser` builds; it changes
    // only through `setFragmentVisible`.
    private var isFragmentVisible = false
    // Latest mail passed to `initMail`, and null until the first load. Methods that use
    // `currentMail!!` throw a NullPointerException if they are called earlier.
    private var currentMail: Mail? = null
    // Taken from each loaded mail and 0 before that. `getAccount` and every enqueued command use
    // this value, so calls made before the first load use account id 0.
    var accountId: Long = 0
        private set
    // Set from the converted view item in `processMail`. `printMail` refuses to print while it is
    // true.
    var isMailEncrypted = false
        private set
    var isInboxAd = false
        private set
    // Makes `markMailAsRead` enqueue at most one mark-as-read command for this ViewModel instance.
    private var alreadyMarkedAsRead: Boolean = false
    // Becomes true only after an inline download completes. It blocks further inline downloads and
    // is one of the three conditions that let `displayMail` convert inline resources.
    private var inlineAttachmentsLoaded: Boolean = false
    // Set once a decrypted body has arrived, and copied into every view item converted after that,
    // so later mail updates keep the decrypted state.
    private var isSuccessfulDecrypted: Boolean = false
    // While true, `loadMailBody` does nothing, so database updates do not overwrite a body that is
    // already shown. It is reset after inline attachments finish so that the body renders again
    // with converted resources.
    private var loadedBody: Boolean = false
    // Records that the user asked for external content. `handleExternalContent` then keeps the
    // hint hidden on later mail updates.
    private var showExternalContentForMail: Boolean = false
    // Guards `subscribeToPublicKeyAttachmentDownloadProcessor` so that only one collector is
    // attached.
    private var publicKeyAttachmentCollectorAdded: Boolean = false

    // Carries mail ids pushed by `reloadMail`. The LATEST strategy in `initProcessor` keeps only
    // the newest pending id while the io thread is busy, so reloads in quick succession collapse
    // into fewer reads.
    private val processor: PublishRelay<Long> = PublishRelay.create()

    // Each private mutable holder here is exposed read-only by one of the getters further down.
    // Holders that are written from background threads are updated with `postValue`.
    private val _mailLiveData: MutableLiveData<MailViewItem> = MutableLiveData()
    private val _saveAttachmentToFileStatusLiveData: MutableLiveData<Event<AttachmentStatusAndPosition>> = MutableLiveData()
    private val _saveToCloudLiveData: MutableLiveData<Event<AttachmentSaveToCloudEvent>> = MutableLiveData()
    private val _attachmentErrorLiveData: MutableLiveData<Event<Int>> = MutableLiveData()
    private val _inboxAdLiveData: MutableLiveData<InboxAdViewItem> = MutableLiveData()
    private val _keyImportWidgetLiveData: MutableLiveData<PublicKeyImportWidgetItem> = MutableLiveData()
    private val _messageLiveData: SingleLiveData<Int> = SingleLiveData()
    private val _pgpSignatureLiveData: MutableLiveData<PgpSignatureViewItem> = MutableLiveData()
    private val _mailBodyItem: MutableLiveData<MailBodyItem> = MutableLiveData()
    private val _loadExternalContent: MutableLiveData<Boolean> = MutableLiveData()
    private val _loadExternalContentView: MutableLiveData<Int> = MutableLiveData()
    private val _dispositionNotification: SingleLiveData<Boolean> = SingleLiveData()
    private val _dispositionNotificationHandledLiveData: SingleLiveData<Boolean> = SingleLiveData()
    // Starts with the loading view hidden, so nothing spins until a download or decryption asks
    // for it.
    private val _loadingViewLiveData: MutableLiveData<LoadingViewItem> = MutableLiveData(
        LoadingViewItem(false, 0)
    )
    private val _decryptionErrorLiveData: MutableLiveData<DecryptionErrorViewItem> = MutableLiveData()
    private val _askForPasswordViewItemLiveData: SingleLiveData<AskForPasswordViewItem> = SingleLiveData()
    private val _askForPgpActivationView: SingleLiveData<Boolean> = SingleLiveData()
    private val _unsubscribeUriEvent: MutableLiveData<Event<String>> = MutableLiveData()
    private val _attachmentsLiveData: MutableLiveData<List<AttachmentListItemRepresentation>> = MutableLiveData()
    private val _pgpKeyImportLiveData: MutableLiveData<Event<PublicKeyAttachmentEvent>> = MutableLiveData()
    private val _smartHeaderInfoLiveData: MutableLiveData<Event<SmartHeaderFragmentData>> = MutableLiveData()
    // Mirrors `currentMail` for observers, including null when `initMail` receives null.
    private val _currentMailLiveData: MutableLiveData<Mail?> = MutableLiveData(null)

    // Filled by `updateMailFolder` with the folder the mail actually lives in, which can differ
    // from the constructor's `folder`.
    private val _currentMailFolderLiveData: MutableLiveData<MailFolder> = MutableLiveData()

    // Derived from the mail's real folder. A null folder maps to the fixed value 16; any other
    // folder is resolved by `folderHelperWrapper`. `trackTrustedMail` and `handleDispositionPart`
    // wait on this value with one-shot observers.
    val folderTypeLiveData: LiveData<Int> = _currentMailFolderLiveData.map { mailFolder ->
        when {
            mailFolder == null -> 16
            else -> getFolderType(mailFolder)
        }
    }

    // Atomic because `downloadEmailBody` claims it with compareAndSet and the download callbacks
    // release it, so a second call made while a download is running returns at once.
    private val bodyDownloadRunning: AtomicBoolean = AtomicBoolean(false)
    private val compositeDisposable: CompositeDisposable = CompositeDisposable()


    // Only stored and returned for the fragment; nothing in this class reads it otherwise.
    private var folderOfOrigin = OpenedFrom.UNKNOWN

    // Only stored and returned here, so the value outlives the fragment's view.
    private var pendingAttachmentDetails: PendingAttachmentDetail? = null
    private var isMenuOpened: Boolean = false
    private var previewErrorShown: Boolean = false

    // Wires the relay and both PGP delegates, then starts the mail flow. The relay subscription
    // lives in `compositeDisposable` and the collectors live in `viewModelScope`, and both end in
    // `onCleared`.
    init {
        initProcessor()
        initPgpInviteDelegate()
        initPgpBodyDelegate()
        subscribeToMailUpdates(mailId)
    }

    fun getCurrentMail(): Mail? = currentMail

    fun getPendingAttachmentDetails(): PendingAttachmentDetail? = pendingAttachmentDetails

    fun setPendingAttachmentDetails(pendingAttachmentDetails: PendingAttachmentDetail?) {
        this.pendingAttachmentDetails = pendingAttachmentDetails
    }

    fun getFolderOfOrigin(): OpenedFrom = folderOfOrigin

    fun setFolderOfOrigin(folderOpenedFrom: OpenedFrom) {
        this.folderOfOrigin = folderOpenedFrom
    }

    // The constructor parameter is nullable, but this method dereferences it with `!!`, so
    // building the ViewModel requires a non-null invite delegate. After that call, the second use
    // needs no `!!` because of the smart cast.
    private fun initPgpInviteDelegate() {
        safeCollect(pgpInviteDelegate!!.importWidgetItemProcessor.asFlow()) { mailViewItem ->
            _keyImportWidgetLiveData.postValue(mailViewItem)
        }
        safeCollect(pgpInviteDelegate.messageProcessor.asFlow()) { messageId ->
            _messageLiveData.postValue(messageId)
        }
    }

    // Forwards each delegate stream to its matching LiveData with `postValue`. The decrypted-body
    // stream additionally updates local state and triggers a reload.
    private fun initPgpBodyDelegate() {
        safeCollect(pgpBodyDelegate.askForPasswordViewItemProcessor.asFlow()) {
            _askForPasswordViewItemLiveData.postValue(it)
        }
        safeCollect(pgpBodyDelegate.decryptionErrorViewItemProcessor.asFlow()) {
            _decryptionErrorLiveData.postValue(it)
        }
        safeCollect(pgpBodyDelegate.loadingViewItemProcessor.asFlow()) {
            _loadingViewLiveData.postValue(it)
        }
        safeCollect(pgpBodyDelegate.mailBodyViewItemProcessor.asFlow()) {
            _mailBodyItem.postValue(it)
            // The body counts as loaded, so a later mail update does not render the encrypted body.
            loadedBody = true
            // The decryption-success tracking event fires each time the delegate emits a body,
            // after that body has been posted.
            trackerHelper.callTracker(accountId, MailTrackerSections.PGP_MAIL_DECRYPTED)
            isSuccessfulDecrypted = true
            // Re-reads the mail through `processor`, so `processMail` converts it again with
            // `setSuccessFullyDecrypted(true)`. Because `loadedBody` is already true,
            // `loadMailBody` does not replace the decrypted body with the stored one.
            reloadMail()
        }
        safeCollect(pgpBodyDelegate.pgpSignatureViewItemProcessor.asFlow()) {
            _pgpSignatureLiveData.postValue(it)
        }
    }

    // Each id is resolved to a mail on the io thread. A null result is wrapped in an Optional and
    // dropped by the filter, so an id that no longer exists produces no update. An error is logged
    // and, as in any Rx chain, ends this subscription.
    private fun initProcessor() {
        processor.toFlowable(BackpressureStrategy.LATEST)
            .observeOn(Schedulers.io())
            .map { mailId ->
                Timber.d("Map MailId to Mail")
                Optional.ofNullable(mailProviderClient.getMail(mailId))
            }
            .filter { it.isPresent }
            .map { it.value }
            .subscribe({ mail -> initMail(mail) }) { throwable ->
                Timber.e(throwable)
            }
            .apply(compositeDisposable::add)
    }

    // Every emission of the repository flow runs `initMail` again, so each change to the stored
    // mail leads to a fresh conversion and view-item update.
    private fun subscribeToMailUpdates(mailId: Long) {
        safeCollect(mailRepository.getMailFlow(mailId)) {
            initMail(it)
        }
    }

    // Can run on the io thread (from the relay) or in `viewModelScope` (from the flow), so
    // LiveData is updated with `postValue`. For a null mail, the mail is stored and posted, the
    // folder update fails quietly, and nothing else happens.
    private fun initMail(initialMail: Mail?) {
        Timber.d("MailId: ${currentMail?.id} Loaded new Mail: : $initialMail")
        this.currentMail = initialMail
        _currentMailLiveData.postValue(initialMail)
        updateMailFolder(initialMail)
        initialMail?.let { mail ->
            accountId = mail.accountId
            if (MailListItemTypeHelper.isInboxAd(mail)) {
                processInboxAd(mail)
            } else {
                processMail(mail)
            }
        }
    }

    // Converts the mail on `backgroundDispatcher`. If conversion throws, the error is logged and
    // the previous view item stays. The view item, body and disposition check then run in one
    // main-thread block, because `handleDispositionPart` registers `observeForever`, which
    // LiveData allows only on the main thread.
    private fun processMail(mail: Mail) {
        isInboxAd = false
        viewModelScope.launch(backgroundDispatcher) {
            val mailViewItem = try {
                mailViewItemConverter.fromMailToMailViewItem(mail, folder)
            } catch (e: Exception) {
                Timber.e(e)
                return@launch
            }
            // The decryption state is applied before the item is published, so observers never see
            // a re-converted item that looks undecrypted.
            mailViewItem.setSuccessFullyDecrypted(isSuccessfulDecrypted)
            isMailEncrypted = mailViewItem.isEncrypted
            launch(Dispatchers.Main) {
                _mailLiveData.value = mailViewItem
                loadMailBody(mail)
                handleDispositionPart(mail)
            }
        }
    }

    // Looks up the ad data by the mail's uid on the io thread and handles the result on the main
    // thread, which permits the direct `.value` assignment below. `isInboxAd` is set before the
    // lookup, so callers see the ad state even while the lookup is pending.
    @Suppress("ComplexMethod")
    private fun processInboxAd(mail: Mail) {
        isInboxAd = true
        Single.fromCallable { Optional.ofNullable(inboxAdDao.getInboxAdByUuidBlocking(mail.uid)) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ optionalInboxAdData ->

                if (optionalInboxAdData.isPresent) {
                    _inboxAdLiveData.value = mailViewItemConverter
                        .fromMailToInboxAdViewItem(mail, optionalInboxAdData.value!!)

                    // The ad view replaces the body, so the loading view is hidden here instead of
                    // in `loadMailBody`.
                    _loadingViewLiveData.postValue(LoadingViewItem(false, 0))

                } else {
                    // If the ad data is not in the database, it cannot be displayed.
                    showBodyCouldNotBeDownloaded(null)
                }
            }) { throwable ->
                Timber.e(throwable)
            }.apply(compositeDisposable::add)
    }

    // Registers a one-shot observer that removes itself on the first folder type it receives. The
    // current mail is then read at that moment, not at call time. If the folder type already has a
    // value, LiveData delivers it straight away. Tracking needs the trusted flag and a logo id,
    // and a missing check id is sent as "".
    fun trackTrustedMail() {
        folderTypeLiveData.observeForever(object : Observer<Int> {
            override fun onChanged(folderType: Int) {
                folderTypeLiveData.removeObserver(this)
                val mail = getCurrentMail()!!
                if (mail.isTrusted == true && mail.trustedLogoId != null) {
                    val topicServer = mail.trustedCheckId ?: ""
                    trackerHelper.trackingTrustedMail(
                        mail.trustedLogoId,
                        topicServer,
                        MailTrackerSections.TRUSTED_MAILDETAIL,
                        folderType,
                        mail.accountId
                    )
                }
            }
        })
    }

    // Tracks only when the id passed in matches the current mail and that mail is trusted with a
    // logo id. Any exception, including the one from a missing current mail, is logged instead of
    // thrown.
    @Suppress("TooGenericExceptionCaught")
    fun trackPGAMail(pgaMailIdComeFromMailListForTrack: Long) {
        try {
            val currentMail = getCurrentMail()!!
            Timber.d("currentMail.getId(): %s", currentMail.id)
            if (pgaMailIdComeFromMailListForTrack == currentMail.id && currentMail.isTrusted == true && currentMail.trustedLogoId != null) {
                trackerHelper.trackingPGAMail(
                    pgaMailIdComeFromMailListForTrack,
                    MailTrackerSections.PGA_MAILDETAIL
                )
            }
        } catch (e: Exception) {
            Timber.e(e, "Error tracking PGA mail")
        }
    }

    // Same as the two-argument form with an empty label string.
    fun trackMailAction(trackerSection: HostTrackerSection) {
        trackMailAction(trackerSection, "")
    }

    // The folder type comes from the constructor's `folder`, not the mail's current folder.
    // `getMailId()` runs on the io thread inside the Completable, so a missing mail ends up as a
    // logged error.
    fun trackMailAction(trackerSection: HostTrackerSection, additionalLabels: String) {
        Completable.fromAction {
            val folderType = FolderHelper.getFolderType(folder)
            trackerHelper.trackSingleMailAction(trackerSection, folderType, getMailId(), accountId, additionalLabels)
        }
            .subscribeOn(Schedulers.io())
            .subscribe({ }) { throwable -> Timber.e(throwable) }
            .apply(compositeDisposable::add)
    }

    fun trackMailBodyLinkClick(openedFrom: OpenedFrom) {
        // The account lookup uses `!!` and therefore throws if no account matches `accountId`. If
        // tracking is not allowed, nothing is sent.
        val account = getAccount()!!
        if (!accountAllowsTracking(account.id, trackingModulePlugin)) {
            return
        }
        val mailViewItem = _mailLiveData.value
        // Only smart mails count: `isSmartMail` excludes the NONE and IMPORTANT header types. A
        // known opening folder is also required.
        if (mailViewItem != null && isSmartMail(mailViewItem) && folder != null) {
            // Only clicks from the newsletter web view get a source label; every other origin
            // sends an empty label.
            val openedFromSource = when (openedFrom) {
                OpenedFrom.NEWSLETTER_WEBVIEW -> "source=NLWV"
                else -> ""
            }
            Completable.fromAction {

                trackerHelper.trackSingleMailAction(
                    MailTrackerSections.MAILVIEW_CLICK_BODY_LINK,
                    folderHelperWrapper.getFolderServiceType(folder),
                    getMailId(),
                    accountId,
                    openedFromSource
                )
            }.subscribeOn(Schedulers.io())
                .subscribe({}, { throwable -> Timber.e(throwable) })
                .apply(compositeDisposable::add)

            val trustedLogoId = mailViewItem.trustedLogoId
            val trustedCheckId = mailViewItem.trustedCheckId
            // Strips the literal "../../Mail/" prefix from the uid; for example "../../Mail/abc"
            // becomes "abc".
            val uid = mailViewItem.mailUid.replace("../../Mail/", "")
            // The second tracking event is sent only when both the trusted logo id and the check
            // id are present.
            if (trustedLogoId != null && trustedCheckId != null) {
                Completable.fromAction {
                    trackerHelper.trackingPGAMailLinkClick(trustedLogoId, trustedCheckId, uid, accountId)
                }
                    .subscribeOn(Schedulers.io())
                    .subscribe({}, { throwable -> Timber.e(throwable) })
                    .apply(compositeDisposable::add)
            }
        }
    }

    // A missing tracking account, or missing permissions, counts as not allowed.
    private fun accountAllowsTracking(accountId: Long, trackingPlugin: TrackingModulePlugin) =
        trackingPlugin.getTrackingAccountInfo(accountId)?.trackingPermissions?.isBrainTrackingAllowed ?: false

    // Cancels decryption, deletes the temporary body file and disposes the Rx work. The tracker's
    // displayed-mail state is cleared only if it still refers to this mail.
    override fun onCleared() {
        pgpBodyDelegate.cancelDecryption()
        cleanTempBodyFile()
        disposeIfNeeded(compositeDisposable)

        pgpInviteDelegate?.clearDisposables()

        currentMail?.let { invalidateDisplayedMailStateFor(it.id) }
    }

    // Compares mail ids so that a state already recorded for another mail is left in place.
    private fun invalidateDisplayedMailStateFor(mailId: Long) {
        val previousMail = trackerHelper.getDisplayedMailState()
        if (previousMail?.mailId == mailId) {
            trackerHelper.setDisplayedMailState(null)
        }
    }

    /**
     * Disposes the given Disposable if it is not null and not already disposed
     *
     * @param disposable Disposable to dispose
     */
    private fun disposeIfNeeded(disposable: Disposable?) {
        disposable?.takeUnless { it.isDisposed }?.dispose()
    }

    // Deletes only a body file whose name starts with "inlined_body_". Other body files are kept,
    // and the result of the delete is only logged.
    private fun cleanTempBodyFile() {
        val mailBodyItem = _mailBodyItem.value
        if (mailBodyItem != null && mailBodyItem.bodyUri.isPresent) {
            val path = Uri.parse(mailBodyItem.bodyUri.value).path
            if (path != null) {
                val file = File(path)
                if (file.name.startsWith("inlined_body_")) {
                    Timber.d("Clean up file: %s - %s", file, file.delete())
                }
            }
        }
    }

    fun setFragmentVisible(visible: Boolean) {
        isFragmentVisible = visible
    }

    // Throws a NullPointerException until the first mail has loaded, and so does `getFolderId`.
    fun getMailId(): Long = currentMail!!.id

    fun getFolderId(): Long = currentMail!!.folderId

    // False while no mail is loaded.
    fun isStarred(): Boolean = currentMail?.isStarred ?: false

    // False when no account is found or when its spam folder name equals "-NONE-", ignoring case.
    // For example, "-none-" also gives false.
    fun isSpamFolderAvailable(): Boolean = if (this.getAccount() != null) {
        !"-NONE-".equals(this.getAccount()?.spamFolderName, ignoreCase = true)
    } else {
        false
    }

    // `requireNotNull` throws for a null mail or folder id. `safeLaunch` logs that exception, so
    // the folder LiveData keeps its previous value.
    private fun updateMailFolder(mail: Mail?) {
        safeLaunch {
            val folderId = requireNotNull(mail?.folderId)
            _currentMailFolderLiveData.postValue(
                folderRepository.getMailFolder(Folder.ImapFolder(folderId))
            )
        }
    }

    // The folder is wrapped as an IMAP folder with the same id and passed together with the loaded
    // folder data.
    private fun getFolderType(mailFolder: MailFolder) =
        folderHelperWrapper.getFolderServiceType(Folder.ImapFolder(mailFolder.id), mailFolder)

    // True when the mail has a non-empty unsubscribe URI. It throws if no mail is loaded.
    val isUnsubscribeableNewsletter: Boolean
        get() = !StringUtils.isEmpty(currentMail!!.newsletterUnsubscribeUri)

    fun getMailLiveData(): LiveData<MailViewItem> = _mailLiveData

    fun getSaveAttachmentToFileStatusLiveData(): LiveData<Event<AttachmentStatusAndPosition>> =
        _saveAttachmentToFileStatusLiveData

    fun getSaveToCloudLiveData(): LiveData<Event<AttachmentSaveToCloudEvent>> = _saveToCloudLiveData

    fun getAttachmentErrorLiveData(): LiveData<Event<Int>> = _attachmentErrorLiveData

    fun getInboxAdLiveData(): LiveData<InboxAdViewItem> = _inboxAdLiveData

    fun getKeyImportWidgetLiveData(): LiveData<PublicKeyImportWidgetItem> = _keyImportWidgetLiveData
    fun getMessageLiveData(): LiveData<Int> = _messageLiveData
    fun getMailBodyItem(): LiveData<MailBodyItem> = _mailBodyItem
    fun getPgpSignatureLiveData(): LiveData<PgpSignatureViewItem> = _pgpSignatureLiveData
    fun getLoadExternalContent(): LiveData<Boolean> = _loadExternalContent
    fun getLoadExternalContentView(): LiveData<Int> = _loadExternalContentView
    fun getDispositionNotification(): LiveData<Boolean> = _dispositionNotification
    fun getDispositionNotificationHandledLiveData(): LiveData<Boolean> = _dispositionNotificationHandledLiveData
    fun getLoadingViewLiveData(): LiveData<LoadingViewItem> = _loadingViewLiveData
    fun getDecryptionErrorLiveData(): LiveData<DecryptionErrorViewItem> = _decryptionErrorLiveData
    fun getAskForPasswordViewItemLiveData(): LiveData<AskForPasswordViewItem> = _askForPasswordViewItemLiveData
    fun getAskForPgpActivationView(): LiveData<Boolean> = _askForPgpActivationView
    fun getUnsubscribeUriEvent(): LiveData<Event<String>> = _unsubscribeUriEvent
    fun getAttachmentsLiveData(): LiveData<List<AttachmentListItemRepresentation>> = _attachmentsLiveData

    fun getPgpKeyImportLiveData(): LiveData<Event<PublicKeyAttachmentEvent>> = _pgpKeyImportLiveData

    fun getSmartHeaderInfoLiveData(): LiveData<Event<SmartHeaderFragmentData>> = _smartHeaderInfoLiveData

    fun getCurrentMailLiveData(): LiveData<Mail?> = _currentMailLiveData

    // Printing needs a body URI. An encrypted mail gets a "not supported" message, and a missing
    // body gets a different one. The print action is tracked only when a print job starts.
    fun printMail(subject: String, from: String, to: String, timeStamp: String, context: Context) {
        val mailBodyItem = _mailBodyItem.value
        if (mailBodyItem != null && mailBodyItem.bodyUri.isPresent) {
            if (!isMailEncrypted) {
                mailPrinter.startPrintJob(mailBodyItem.bodyUri.value, subject, from, to, timeStamp, context)
                trackMailAction(MailTrackerSections.MAILVIEW_PRINT)
            } else {
                _messageLiveData.postValue(R.string.mail_view_encrypted_printing_not_supported)
            }
        } else {
            _messageLiveData.postValue(R.string.mail_view_printing_not_possible)
        }
    }

    /**
     * Toggle star on click
     */
    fun toggleStar() {
        // The in-memory flag flips before the command is enqueued, so `isStarred()` reflects the
        // change at once. The tracking section follows the new state: enable when it is now
        // starred, disable otherwise.
        currentMail!!.let {
            val isStarred = !it.isStarred
            it.isStarred = isStarred
            persistentCommandEnqueuer.toggleStar(currentMail!!.accountId, it.id, isStarred)
            val trackerSection = if (isStarred) {
                MailTrackerSections.MAILVIEW_FAVORITE_ENABLE
            } else {
                MailTrackerSections.MAILVIEW_FAVORITE_DISABLE
            }
            trackMailAction(trackerSection)
        }
    }

    fun deleteMail() {
        // Uses the stored `accountId` field, not the mail's own account id.
        persistentCommandEnqueuer.deleteMessageById(accountId, currentMail!!.id)
    }

    // Uses the cached mail if there is one; otherwise it reads the mail by the constructor id.
    // Either way it runs `initMail` and then refreshes the attachments. A null mail from the
    // repository is still passed on to `initMail`.
    fun loadMail() {
        safeLaunch {
            var mail = currentMail
            if (mail != null) {
                Timber.d("Starting to load new mail %s", mail.id)
            } else {
                Timber.d("Starting to load new mail %s", mailId)
                mail = mailRepository.getMail(mailId)
            }
            initMail(mail)
            loadAttachments()
        }
    }

    // Needs a loaded mail. It pushes the id into `processor` for a fresh read and reloads the
    // attachments in parallel.
    private fun reloadMail() {
        Timber.d("Reload mail %s", currentMail!!.id)
        processor.accept(currentMail!!.id)
        loadAttachments()
    }

    // Starts an inline attachment download unless one has already completed. Each attachment that
    // arrives is only logged.
    fun triggerInlineAttachmentDownload() {
        if (!inlineAttachmentsLoaded) {
            val mail = currentMail!!
            compositeDisposable.add(
                inlineAttachmentDownloader.downloadInlineAttachments(
                    mail.id,
                    { optionalAttachment ->
                        if (optionalAttachment.isPresent) {
                            val name = optionalAttachment.value.fileName
                            Timber.d("Downloaded attachment %s", name)
                        }
                    },
                    {
                        // Resetting `loadedBody` before the reload lets `loadMailBody` render
                        // again. Because `inlineAttachmentsLoaded` is now true, `displayMail`
                        // converts the inline resources on that pass.
                        loadedBody = false
                        inlineAttachmentsLoaded = true
                        reloadMail()
                    },
                    {
                        // On failure `inlineAttachmentsLoaded` stays false, so a later call tries
                        // again.
                        _messageLiveData.postValue(R.string.mailview_inline_attachments_download_failed)
                    }
                )
            )
        }
    }

    // Hides the hint immediately on the main thread, then stores the show-pictures choice for the
    // mail through the command executor. `showExternalContentForMail` keeps the hint hidden when
    // later updates arrive.
    fun setLoadExternalContentForMail() {
        showExternalContentForMail = true
        _loadExternalContentView.value = View.GONE
        rxCommandExecutor.execute {
            mailProviderClient.setShowPicturesForMail(currentMail!!.id, true)
        }
    }

    // Runs only while `loadedBody` is false. States 1, 2, 4 and 5 render through `displayMail`.
    // State 0 posts an empty body item with that state and hides the loading view. State 3 posts
    // an empty item but leaves `loadedBody` false, so a later mail update can render it. Any other
    // value, including null, does nothing.
    internal fun loadMailBody(mail: Mail) {
        if (!loadedBody) {
            Timber.d("Loading mail body for id: %s ", mail.id)
            when (mail.bodyDownloaded) {
                1, 2, 5, 4 -> {
                    displayMail(mail)
                    loadedBody = true
                    Timber.d("Loaded mail body for id: %s ", mail.id)
                }
                0 -> {
                    _loadingViewLiveData.postValue(LoadingViewItem(false, 0))
                    _mailBodyItem.postValue(MailBodyItem(null, null, mail.bodyDownloaded))
                    loadedBody = true
                    Timber.d("Loaded mail body for id: %s ", mail.id)
                }
                3 -> {
                    _mailBodyItem.postValue(MailBodyItem(null, null, mail.bodyDownloaded))
                    Timber.d("Still downloading mail body for id: %s ", mail.id)
                }
            }
        }
    }

    // Only one body download runs at a time.
    fun downloadEmailBody() {
        // The loading view is shown only if no body has been loaded yet. A false result or an
        // error leads to the fallback in `showBodyCouldNotBeDownloaded`, and the running flag is
        // released on both paths. A true result posts nothing here.
        if (!bodyDownloadRunning.compareAndSet(false, true)) {
            return
        }
        if (!loadedBody) {
            _loadingViewLiveData.postValue(LoadingViewItem(true, 0))
        }
        Timber.d("Downloading mail body for id: %s ", currentMail!!.id)
        viewModelScope.launch {
            messageBodyDownloader
                .download(currentMail!!.id)
                .asFlow()
                .catch { throwable ->
                    Timber.e(throwable)
                    bodyDownloadRunning.set(false)
                    showBodyCouldNotBeDownloaded(currentMail)
                }
                .collect { success ->
                    bodyDownloadRunning.set(false)
                    if (!success) {
                        showBodyCouldNotBeDownloaded(currentMail)
                    }
                }
        }
    }

    // With a mail, the plain-text body is read and shown. Without one, an empty item carrying the
    // failed-download state is set. That assignment uses `.value`, so this must run on the main
    // thread, as both internal callers do. Online, the error message is posted every time;
    // offline, the preview message is posted only once per ViewModel. The loading view is always
    // hidden.
    fun showBodyCouldNotBeDownloaded(currentMail: Mail?) {
        if (currentMail != null) {
            fetchTextBodyAndSetMailBodyItem(currentMail)
        } else {
            // With no mail there is no text to fall back to, so an empty item with the failed
            // download state is posted.
            _mailBodyItem.value = MailBodyItem(null, null, MailBodyItem.BODY_DOWNLOAD_FAILED)
        }
        if (connectivityManagerWrapper.isConnectedToInternet) {
            _messageLiveData.postValue(R.string.error_mail_body_loading)
        } else {
            if (!previewErrorShown) {
                previewErrorShown = true
                _messageLiveData.postValue(R.string.error_mail_body_preview_shown)
            }
        }
        _loadingViewLiveData.postValue(LoadingViewItem(false, 0))
    }

    // Reads the stored text body on `backgroundDispatcher` and turns null into "". The item is
    // then set on the main thread and keeps the mail's current download state.
    private fun fetchTextBodyAndSetMailBodyItem(currentMail: Mail) {
        viewModelScope.launch(backgroundDispatcher) {
            val bodyText = mailProviderClient.getMailTextBody(currentMail.id) ?: ""
            launch(Dispatchers.Main) {
                _mailBodyItem.value = MailBodyItem(
                    null,
                    bodyText,
                    currentMail.bodyDownloaded
                )
            }
        }
    }

    // Picks the URI and text for the body item. If the body is not fully downloaded, or its state
    // is null, the stored text body is read and used as the content. A downloaded body keeps its
    // URI and uses empty text. The URI is converted only when the mail has attachments and images
    // and inline attachments have loaded; a null conversion result keeps the original URI.
    private fun displayMail(mail: Mail) {
        var mailBodyUri: String? = mail.localBodyUri
        val bodyDownloaded = mail.bodyDownloaded
        val content: String?
        if (bodyDownloaded == null || bodyDownloaded != MailBodyItem.BODY_DOWNLOADED) {
            content = mailProviderClient.getMailTextBody(currentMail!!.id)
        } else {
            if (mail.hasAttachments && mail.hasImages && inlineAttachmentsLoaded) {
                val bodyUri = Uri.parse(mailBodyUri)
                val convertedUri = inlineResourceConverter.convertInlineResources(accountId, mail.id, bodyUri)
                if (convertedUri != null) {
                    mailBodyUri = convertedUri.toString()
                }
            }
            content = ""
        }
        // An HTML display part is shown by URI only. Other display parts get the URI plus the text
        // content. A mail without display parts gets an empty item with state 0.
        val mailBodyItem: MailBodyItem = if (mail.hasHtmlDisplayPart) {
            MailBodyItem(mailBodyUri, null, mail.bodyDownloaded)
        } else if (mail.hasDisplayParts) {
            MailBodyItem(mailBodyUri, content, mail.bodyDownloaded)
        } else {
            MailBodyItem(null, "", 0)
        }
        handleExternalContent(mail)
        _mailBodyItem.postValue(mailBodyItem)

        // The loading view stays visible while the body item reports that it is still loading.
        if (!mailBodyItem.isLoading) {
            _loadingViewLiveData.postValue(LoadingViewItem(false, 0))
        }
    }

    // Images load if the mail is trusted, has show-pictures set, or may load content
    // automatically. When images load and the mail has attachments, the inline download starts.
    // For example, with automatic loading off, images present, an untrusted mail, show-pictures
    // off and no user tap, the hint becomes VISIBLE.
    private fun handleExternalContent(mail: Mail) {
        viewModelScope.launch {
            val isAllowedToLoadContentAutomatically =
                externalContentManager.isAllowedToLoadContentAutomatically(mail, accountId)
            val shouldShowImages = shouldShowImages(
                mail,
                mail.shouldShowPictures,
                isAllowedToLoadContentAutomatically
            )
            _loadExternalContent.postValue(shouldShowImages)
            if (shouldShowImages && mail.hasAttachments) {
                triggerInlineAttachmentDownload()
            }
            when {
                !isAllowedToLoadContentAutomatically && needsToShowHint(mail) -> {
                    // When show-pictures is already set in this branch, nothing is posted, so the
                    // hint keeps its previous visibility.
                    if (!mail.shouldShowPictures) {
                        if (showExternalContentForMail) {
                            _loadExternalContentView.postValue(View.GONE)
                        } else {
                            _loadExternalContentView.postValue(View.VISIBLE)
                        }
                    }
                }
                else -> _loadExternalContentView.postValue(View.GONE)
            }
        }
    }

    // A hint is needed only for a mail with images that is not explicitly trusted; a null trusted
    // flag counts as untrusted.
    private fun needsToShowHint(mail: Mail) = mail.hasImages && mail.isTrusted != true

    private fun shouldShowImages(
        mail: Mail,
        showPicturesForMail: Boolean,
        isAllowedToLoadContentAutomatically: Boolean
    ) = mail.isTrusted == true || showPicturesForMail || isAllowedToLoadContentAutomatically

    // Registers a one-shot observer that removes itself on the first folder type and then decides
    // once whether to ask for a read receipt. Because it uses `observeForever`, it must be called
    // on the main thread, which is how `processMail` calls it.
    internal fun handleDispositionPart(mail: Mail) {
        // We have to wait until folder is loaded (this is done async) to show the note.
        folderTypeLiveData.observeForever(object : Observer<Int> {
            override fun onChanged(folderType: Int) {
                folderTypeLiveData.removeObserver(this)
                if (shouldShowDispositionDialog(mail, folderType)) {
                    _dispositionNotification.postValue(true)
                }
            }
        })
    }

    @Suppress("ReturnCount")
    private fun shouldShowDispositionDialog(
        mail: Mail,
        folderType: Int
    ): Boolean {
        val dispositionNotificationExpected =
            true == mail.dispositionNotificationExpected
        // The dialog needs three things: a folder other than drafts, sent or outbox, a receipt the
        // mail explicitly expects (null counts as false), and a connection.
        return folderSupportsDispositionNotification(folderType) &&
            dispositionNotificationExpected &&
            connectivityManagerWrapper.isConnectedToInternet
    }

    private fun folderSupportsDispositionNotification(folderType: Int): Boolean =
        folderType != FolderTypes.FOLDER_TYPE_SENT && folderType != FolderTypes.FOLDER_TYPE_DRAFTS &&
            folderType != FolderTypes.FOLDER_TYPE_OUTBOX

    // A null or empty account uid is logged and nothing else happens. Otherwise, on the io thread,
    // the onboarding flag is read and the smart-header data is built and then posted as an Event.
    fun showSmartInboxTeaser(accountUid: String?, mailViewItem: MailViewItem) {
        if (accountUid.isNullOrEmpty()) {
            Timber.e("accountUid is $accountUid. Don't showSmartInboxTeaser()")
        } else {
            Observable.fromCallable {
                smartInboxPermissionStore.shouldShowSmartInboxTeaserForNewsletterMail(accountUid)
            }
                .map { onBoardingRequired ->
                    val smartActionsLoadingState: SmartActionsLoadingState =
                        if (smartActionsService.isSmartActionsAvailableFor(getAccount(), mailViewItem.smartHeaderType)) {
                            val data = SmartHeaderFragmentData(
                                mailViewItem,
                                onBoardingRequired,
                                isFragmentVisible,
                                Loading
                            )
                            // When smart actions are available, an interim event with the Loading
                            // state is posted before the fetch, so observers get two events in
                            // that case and one otherwise.
                            _smartHeaderInfoLiveData.postValue(Event(data))
                            val language = Locale.getDefault().language
                            // Smart actions are requested for the device's default language. A
                            // null result becomes NotLoaded.
                            smartActionsService.getSmartActions(
                                accountUid,
                                MailUriHelper.parseMailId(mailViewItem.mailUid),
                                language
                            ) ?: NotLoaded
                        } else {
                            NotLoaded
                        }
                    SmartHeaderFragmentData(
                        mailViewItem,
                        onBoardingRequired,
                        isFragmentVisible,
                        smartActionsLoadingState
                    )
                }
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { smartHeaderFragmentData ->
                        _smartHeaderInfoLiveData.postValue(Event(smartHeaderFragmentData))
                    },
                    { throwable -> Timber.e(throwable) }
                )
                .apply(compositeDisposable::add)
        }
    }

    // Does nothing when no account is found. After the deny command completes, it posts false and
    // clears the receipt flag on the in-memory mail object. Errors go to `LogErrorAction`.
    fun denyDispositionNotification() {
        val currentMail = getCurrentMail()!!
        val denyCommand = createDenyDispositionNotificationCommand(currentMail.mailBodyUri) ?: return

        compositeDisposable.add(
            denyCommand.subscribe(
                ({
                    _dispositionNotificationHandledLiveData.postValue(false)
                    Timber.d("Read receipt denied.")
                    getCurrentMail()!!.dispositionNotificationExpected = false
                }),
                RxCommandExecutor.LogErrorAction(this)
            )
        )
    }

    // Same flow as the deny case, but it posts true. It also does nothing when no account is
    // found.
    fun sendDispositionNotification() {
        val dispositionCommand = createDispositionNotificationCommand() ?: return

        compositeDisposable.add(
            dispositionCommand.subscribe(
                ({
                    _dispositionNotificationHandledLiveData.postValue(true)
                    Timber.d("Read receipt send.")
                    currentMail!!.dispositionNotificationExpected = false
                }),
                RxCommandExecutor.LogErrorAction(this)
            )
        )
    }

    // Returns null when no account is found. Building the command calls `getMailId()`, so a mail
    // must be loaded.
    private fun createDispositionNotificationCommand(): Completable? =
        getAccount()?.let {
            val command = SendDispositionNotificationRestCommand(it, getMailId())
            rxCommandExecutor.asyncObservable(command)
        }

    private fun createDenyDispositionNotificationCommand(mailBodyUri: String?): Completable? =
        getAccount()?.let {
            val command = SendDenyDispositionNotificationRestCommand(it, getMailId(), mailBodyUri)
            rxCommandExecutor.asyncObservable(command)
        }

    // With PGP enabled, the key-import collector is attached before the invite is accepted, so
    // keys downloaded by the invite reach `importPublicPgpKey`. Otherwise the PGP activation
    // prompt is requested.
    fun downloadAndImportPublicKey() {
        safeLaunch {
            val account = getAccount()
            if (account != null && account.isPgpEnabled) {
                subscribeToPublicKeyAttachmentDownloadProcessor()
                pgpInviteDelegate!!.acceptInvite()
            } else {
                _askForPgpActivationView.postValue(true)
            }
        }
    }

    fun cancelDecryption() {
        pgpBodyDelegate.cancelDecryption()
    }

    // Passes the password and save choice to the delegate. The results come back through the
    // streams wired in `initPgpBodyDelegate`.
    fun startDecrypting(password: String, shouldSavePassword: Boolean) {
        pgpBodyDelegate.startDecrypting(currentMail!!.id, accountId, password, shouldSavePassword)
    }

    // The read state is recorded first, so the tracker keeps whether the mail was unread before
    // this call enqueues the mark-as-read command.
    fun markMailAsRead() {
        rememberReadStateBeforeMailIsDisplayedAndMarked()
        if (!alreadyMarkedAsRead) {
            Timber.v("Mark mail as read %s", currentMail!!.id)
            persistentCommandEnqueuer.toggleUnread(accountId, currentMail!!.id, false)
            alreadyMarkedAsRead = true
        }
    }

    // Writes a new state only when none exists or it belongs to another mail. Example: mail 7 is
    // unread and the first call stores (7, true); a later call finds mail id 7 and keeps true even
    // though the mail is now read.
    private fun rememberReadStateBeforeMailIsDisplayedAndMarked() {
        val displayedMailState = trackerHelper.getDisplayedMailState()
        if (displayedMailState == null || currentMail!!.id != displayedMailState.mailId) {
            trackerHelper.setDisplayedMailState(DisplayedMailState(currentMail!!.id, currentMail!!.isUnread))
        }
    }

    // Wraps the single id in an unmodifiable set, because the move command takes a set of mail
    // ids.
    fun moveMail(targetFolderId: Long) {
        val mailIds: MutableSet<Long> = HashSet()
        mailIds.add(currentMail!!.id)
        persistentCommandEnqueuer.moveMessages(UnmodifiableSet.unmodifiableSet(mailIds), targetFolderId)
    }

    fun markAsSpam() {
        persistentCommandEnqueuer.setSpam(accountId, currentMail!!.id, true)
    }

    fun markAsNoSpam() {
        persistentCommandEnqueuer.setSpam(accountId, currentMail!!.id, false)
    }

    fun markAsUnread() {
        persistentCommandEnqueuer.toggleUnread(accountId, currentMail!!.id, true)
    }

    // Does nothing when the mail has no unsubscribe URI. A one-click newsletter is unsubscribed
    // through a command, and its outcome is shown as a success or error message. Any other
    // newsletter emits the URI as an Event for the UI.
    fun unsubscribeFromNewsletter() {
        currentMail!!.newsletterUnsubscribeUri?.let {
            if (currentMail!!.isOneClickNewsletterUnsubscription) {
                val unsubscribeOneClickCommand =
                    newsletterUnsubscribeCommandProvider.getNewsletterOneClickUnsubscribeCommand(it)
                rxCommandExecutor.execute(unsubscribeOneClickCommand) { success ->
                    if (success) {
                        _messageLiveData.postValue(R.string.success_one_click_unsubscribe)
                    } else {
                        _messageLiveData.postValue(R.string.error_one_click_unsubscribe)
                    }
                }
            } else {
                _unsubscribeUriEvent.postValue(Event(it))
            }
        }
    }

    // Offline, only the no-connection error is posted. Online, IN_PROGRESS is posted while the
    // chain is being built, before subscription, and each status the save emits is posted with the
    // list position.
    @Suppress("TooGenericExceptionCaught")
    fun saveAttachmentOnDevice(attachmentId: Long, position: Int) {
        if (connectivityManagerWrapper.isConnectedToInternet) {
            saveAttachmentToFile.getSaveAttachmentOnDeviceObservable(attachmentId)
                .apply {
                    _saveAttachmentToFileStatusLiveData.postValue(
                        Event(
                            AttachmentStatusAndPosition(
                                AttachmentStatusWrapper(
                                    null,
                                    AttachmentSaveStatus.IN_PROGRESS
                                ),
                                position
                            )
                        )
                    )
                }
                .subscribeOn(Schedulers.io())
                .subscribe(
                    {
                        _saveAttachmentToFileStatusLiveData.postValue(
                            Event((AttachmentStatusAndPosition(it, position)))
                        )
                    },
                    { error ->
                        Timber.e(error)
                        // On failure the user gets a message and a FAILURE status. A crash report
                        // is submitted unless the cause is an IOException.
                        _attachmentErrorLiveData.postValue(Event(R.string.msgAttachmentsCouldNotBeLoaded))
                        _saveAttachmentToFileStatusLiveData.postValue(
                            Event(
                                AttachmentStatusAndPosition(
                                    AttachmentStatusWrapper(
                                        null,
                                        AttachmentSaveStatus.FAILURE
                                    ),
                                    position
                                )
                            )
                        )

                        if (error.cause !is IOException) {
                            crashManager.submitHandledCrash(error, "Failure in saveAttachmentOnDevice()")
                        }
                    }
                ).apply(compositeDisposable::add)
        } else {
            _attachmentErrorLiveData.postValue(Event(R.string.toast_no_connection))
        }
    }

    // Requires a connection and non-empty `temporaryUri`, `attachmentUri` and `attachmentName`.
    // The upload URI is requested on the io thread, and the event carries credentials built from
    // the current account.
    fun saveToCloud(attachmentId: Long, attachmentUri: String?, attachmentName: String?, temporaryUri: String?) {
        if (hasActiveNetworkConnection()) {
            if (!StringUtils.isEmpty(temporaryUri) && !StringUtils.isEmpty(attachmentUri) && !StringUtils.isEmpty(attachmentName)) {
                attachmentRepository.getSaveToCloudObservable(getMailId(), attachmentUri!!, accountId)
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                        { uploadUri ->
                            val account = getAccount()!!
                            val credentials =
                                SmartDriveCredentials(
                                    account.uuid,
                                    account.androidAccount,
                                    account.mobileContextEndpoint
                                )
                            _saveToCloudLiveData.postValue(
                                Event(
                                    AttachmentSaveToCloudEvent(
                                        credentials,
                                        attachmentName!!,
                                        attachmentId,
                                        uploadUri
                                    )
                                )
                            )
                        },
                        { handleErrorDuringRequestingCloudUploadUri(it) }
                    )
                    .apply(compositeDisposable::add)
            } else {
                // Reached when any of the three required strings is empty; the log names the
                // attachment.
                Timber.w("Cannot upload attachment to SD, because attachment.androidStoreData is null or empty: %s", attachmentName)
                _attachmentErrorLiveData.postValue(Event(R.string.tus_upload_error_cant_extract_temp_url))
            }
        } else {
            _attachmentErrorLiveData.postValue(Event(R.string.toast_no_connection))
        }
    }


    // Waits for the import result. A null event is skipped, and errors are logged by `safeLaunch`.
    private fun importPublicPgpKey(attachment: Attachment) {
        safeLaunch {
            val publicKeyAttachmentEvent = attachmentRepository.triggerPgpKeyImport(attachment).awaitSingle()
            publicKeyAttachmentEvent?.let {
                _pgpKeyImportLiveData.postValue(Event(it))
            }
        }
    }

    // False when no account is found or the account's brand equals 3.
    fun isCloudFeatureAvailable(): Boolean {
        val account = getAccount()
        return account != null && account.brand != 3
    }

    // Reads the mail's attachments on the io thread, flattens them with `attachmentIterable` and
    // keeps only list items before mapping them to representations. An empty result posts an empty
    // list, and errors, including a missing mail, are logged.
    private fun loadAttachments() {
        Observable.fromCallable { attachmentRepository.getAttachmentsBlocking(getMailId()) }
            .flatMapIterable { list -> attachmentIterable(list) }
            .filter { attachment -> isAttachmentListItem(attachment) }
            .toList()
            .map { attachments -> toRepresentations(attachments) }
            .subscribeOn(Schedulers.io())
            .subscribe(
                { list -> _attachmentsLiveData.postValue(list.toMutableList()) },
                { throwable -> Timber.e(throwable) }
            )
            .apply(compositeDisposable::add)
    }

    // Launches a collector in the given context, or in the scope's own context when none is given.
    // It keeps collecting until `viewModelScope` is cancelled.
    private fun <T> safeCollect(
        flow: Flow<T>,
        context: CoroutineContext? = null,
        block: (item: T) -> Unit
    ) {
        viewModelScope.launch(context ?: viewModelScope.coroutineContext) {
            flow.collect { block(it) }
        }
    }

    // Launches `block` in `viewModelScope` and catches any Exception it throws, logging it with
    // the optional message.
    private fun safeLaunch(
        context: CoroutineContext? = null,
        debugMessage: String? = null,
        block: suspend CoroutineScope.() -> Unit
    ) {
        viewModelScope.launch(context ?: viewModelScope.coroutineContext) {
            try {
                block()
            } catch (e: Exception) {
                Timber.e(e, debugMessage)
            }
        }
    }

    // Looks the account up by `accountId`, which is 0 until a mail has loaded.
    internal fun getAccount(): Account? = preferences.getAccount(accountId)

    private fun handleErrorDuringRequestingCloudUploadUri(throwable: Throwable) {
        Timber.e(throwable, "Error while uploading attachment to cloud")
        _attachmentErrorLiveData.postValue(Event(R.string.tus_upload_error_transfer_general))
    }

    fun hasActiveNetworkConnection(): Boolean = connectivityManagerWrapper.isConnectedToInternet

    fun openPublicKeyAttachment(attachmentId: Long) {
        // An account that cannot be found makes `!!` throw. `safeLaunch` catches that and logs it
        // with the given message.
        safeLaunch(debugMessage = "There was error downloading public key attachment file") {
            getAccount()!!.let { account ->
                if (account.isPgpEnabled) {
                    subscribeToPublicKeyAttachmentDownloadProcessor()
                    downloadPublicKeyAttachment(attachmentId)
                } else {
                    _askForPgpActivationView.postValue(true)
                }
            }
        }
    }

    private fun subscribeToPublicKeyAttachmentDownloadProcessor() {
        // Only the first call adds a collector, so each matching key is imported once.
        if (publicKeyAttachmentCollectorAdded) return
        publicKeyAttachmentCollectorAdded = true
        // Only attachments recognised as public-key files by content type and name reach the
        // import.
        safeCollect(
            pgpInviteDelegate!!.publicKeyAttachmentDownloadProcessor.asFlow().filter { attachment ->
                attachmentRepository.isAttachmentPublicKeyFile(attachment.contentType, attachment.name)
            }
        ) {
            importPublicPgpKey(it)
        }
    }

    // Checks PGP and the key-file type again on the loaded attachment. An attachment that cannot
    // be found, or fails a check, is skipped without any message.
    private fun downloadPublicKeyAttachment(attachmentId: Long) {
        safeLaunch(debugMessage = "There was error downloading public key attachment file") {
            attachmentRepository.getAttachmentBlocking(attachmentId)?.let { attachment ->
                getAccount()!!.let { account ->
                    attachment
                        .takeIf {
                            account.isPgpEnabled &&
                                attachmentRepository.isAttachmentPublicKeyFile(it.contentType, it.name)
                        }?.let {
                            pgpInviteDelegate!!.startAttachmentDownloadCommand(it, false)
                        }
                }
            }
        }
    }

    fun isAttachmentPublicKeyFile(contentType: String, fileName: String) =
        attachmentRepository.isAttachmentPublicKeyFile(contentType, fileName)

    fun onMenuChange(menuOpened: Boolean) {
        isMenuOpened = menuOpened
    }

    fun wasMenuOpenedBefore(): Boolean {
        return isMenuOpened
    }

    // Posts the current message again so observers receive it once more. If no message was ever
    // set, null is posted.
    fun showLastError() {
        _messageLiveData.postValue(_messageLiveData.value)
    }

    /**
     * Signals a mismatch in loadMailBody() caused by getBodyDownloaded().
     */
    object BodyDownloadedMismatchException : Exception() {
        const val MESSAGE = "Mismatch in loadMailBody() due to getBodyDownloaded(), possible blank screen"

        /**
         * Returns the singleton on deserialization, so the object keeps a single instance.
         */
        private fun readResolve(): Any = BodyDownloadedMismatchException
    }

    companion object {
        /**
         * Every header type except NONE and IMPORTANT counts as a smart mail.
         */
        private fun isSmartMail(item: MailViewItem): Boolean =
            item.smartHeaderType != SmartHeaderType.NONE &&
                item.smartHeaderType != SmartHeaderType.IMPORTANT
    }
}
