package com.meltarix.portal.ui.maildetails

import android.content.Context
import android.net.ConnectivityManager
import androidx.lifecycle.LiveData
import com.meltarix.android.pgp.PgpModule
import com.meltarix.portal.android.database.utils.Generator
import com.meltarix.portal.android.mail.mailsync.response.Loaded
import com.meltarix.portal.android.mail.mailsync.response.Loading
import com.meltarix.portal.android.mail.mailsync.response.NotLoaded
import com.meltarix.portal.cloud.CloudAppHandOver
import com.meltarix.portal.core.restmail.sync.MailSyncTestSetup
import com.meltarix.portal.model.Folder
import com.meltarix.portal.smartinbox.SmartHeaderType
import com.meltarix.portal.stubs.CloudAppStandIn
import com.meltarix.portal.stubs.MailBackend
import com.meltarix.portal.ui.attachment.preview.AttachmentSaveStatus
import com.meltarix.portal.ui.maildetails.viewitem.PgpSignatureViewItem
import com.meltarix.portal.util.OpenedFrom
import de.web.mobile.android.mail.R
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Request
import org.bouncycastle.util.encoders.Hex
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The second half of the mail view's jobs, through the view model that MailViewActivity creates,
 * with mails synced from the stub server: attachment list, save on device, save to cloud, PGP
 * decryption and key import, smart header, inbox ads.
 */
@RunWith(RobolectricTestRunner::class)
class MailViewAttachmentsPgpSmartHeaderTest {

    private lateinit var setup: MailSyncTestSetup
    private val context: Context get() = setup.component.applicationContext

    @Before
    fun setUp() {
        setup = MailSyncTestSetup()
        setup.mailbox.addFolder("INBOX", "Inbox", "INBOX")
    }

    @After
    fun tearDown() = setup.close()

    private fun addMessage(id: Int, configure: MailBackend.StubMessage.() -> Unit = {}) =
        setup.mailbox.addMessage(setup.message(id).apply(configure))

    private fun syncInbox() {
        setup.syncFolderList()
        setup.syncAndWait("INBOX")
    }

    private val inboxId: Long get() = setup.folderEntity("INBOX").id

    private fun storedMailId(messageId: String): Long = setup.storedMails(inboxId).getValue(messageId).id

    private fun openMailView(mailId: Long): MailViewFragmentViewModel {
        val intent = MailViewActivity.createIntent(
            context, setup.account.id, mailId, Folder.ImapFolder(inboxId), OpenedFrom.UNKNOWN
        )
        val activity = Robolectric.buildActivity(MailViewActivity::class.java, intent).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentByTag(MailViewFragment.TAG) as MailViewFragment
        return fragment.viewModel
    }

    /** Every value the LiveData gives from now on. */
    private fun <T> LiveData<T>.record(): List<T> {
        val values = CopyOnWriteArrayList<T>()
        observeForever { values.add(it) }
        return values
    }

    private fun awaitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("Timed out waiting for: $what")
            Thread.sleep(10)
        }
    }

    private fun <T> awaitValue(what: String, liveData: LiveData<T>, condition: (T) -> Boolean = { true }): T {
        awaitUntil(what) { liveData.value?.let(condition) == true }
        return liveData.value!!
    }

    private fun download(url: String): String =
        setup.component.okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }

    @Test
    fun attachmentListShowsTheNonInlineAttachments() {
        addMessage(1) {
            attachments.add(MailBackend.StubAttachment("application/pdf", "a.pdf", 3, content = "PDF".toByteArray()))
            attachments.add(MailBackend.StubAttachment("image/png", "b.png", 3, inline = true, contentId = "img1"))
        }
        addMessage(2)
        syncInbox()

        val viewModel = openMailView(storedMailId("m1"))
        val attachments = awaitValue("attachment list", viewModel.getAttachmentsLiveData()) { it.isNotEmpty() }
        assertEquals(listOf("a.pdf"), attachments.map { it.name })

        val noAttachments = openMailView(storedMailId("m2"))
        assertEquals(emptyList<Any>(), awaitValue("empty attachment list", noAttachments.getAttachmentsLiveData()))
    }

    @Test
    fun saveOnDeviceDownloadsTheAttachmentWithItsStatusAtItsPosition() {
        addMessage(1) {
            attachments.add(MailBackend.StubAttachment("application/pdf", "report.pdf", 11, content = "PDF content".toByteArray()))
        }
        syncInbox()
        val viewModel = openMailView(storedMailId("m1"))
        val attachment = awaitValue("attachment list", viewModel.getAttachmentsLiveData()) { it.isNotEmpty() }.single()
        val statuses = viewModel.getSaveAttachmentToFileStatusLiveData().record()

        viewModel.saveAttachmentOnDevice(attachment.attachmentId, 3)
        ShadowLooper.idleMainLooper()
        awaitUntil("saved") { statuses.size == 2 }
        val (inProgress, done) = statuses.map { it.peekContent() }
        assertEquals(AttachmentSaveStatus.IN_PROGRESS, inProgress.attachmentStatusWrapper.status)
        assertEquals(3, inProgress.position)
        assertEquals(AttachmentSaveStatus.SUCCESS, done.attachmentStatusWrapper.status)
        assertEquals(3, done.position)
        val file = done.attachmentStatusWrapper.file!!
        assertEquals("report.pdf", file.name)
        assertEquals("PDF content", file.readText())
        assertTrue(file.startsWith(context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS)!!))

        // Gone from the server: the status turns to failure with the error message.
        setup.mailbox.deleteMessage("m1")
        viewModel.saveAttachmentOnDevice(attachment.attachmentId, 3)
        ShadowLooper.idleMainLooper()
        awaitUntil("failure") { statuses.size == 4 }
        assertEquals(AttachmentSaveStatus.FAILURE, statuses[3].peekContent().attachmentStatusWrapper.status)
        assertEquals(R.string.msgAttachmentsCouldNotBeLoaded, viewModel.getAttachmentErrorLiveData().value!!.peekContent())

        // Offline: nothing is saved, the no-connection message is given.
        @Suppress("DEPRECATION")
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        viewModel.saveAttachmentOnDevice(attachment.attachmentId, 3)
        ShadowLooper.idleMainLooper()
        assertEquals(R.string.toast_no_connection, viewModel.getAttachmentErrorLiveData().value!!.peekContent())
        assertEquals(4, statuses.size)
    }

    @Test
    fun saveToCloudHandsTheServersTemporaryUrlWithTheCredentialsToTheCloudApp() {
        addMessage(1) {
            attachments.add(MailBackend.StubAttachment("image/jpeg", "photo.jpg", 5, content = "JPEG!".toByteArray()))
        }
        syncInbox()
        val viewModel = openMailView(storedMailId("m1"))
        val attachment = awaitValue("attachment list", viewModel.getAttachmentsLiveData()) { it.isNotEmpty() }.single()
        awaitUntil("mail loaded") { viewModel.getCurrentMail() != null }

        viewModel.saveToCloud(attachment.attachmentId, attachment.attachmentUri, attachment.name, attachment.temporaryUri)
        val event = awaitValue("cloud event", viewModel.getSaveToCloudLiveData()).peekContent()
        assertEquals(setup.account.uuid, event.credentials.accountUuid)
        assertEquals("photo.jpg", event.attachmentName)
        assertEquals(attachment.attachmentId, event.attachmentId)
        assertEquals("JPEG!", download(event.uploadUri))

        assertTrue(CloudAppHandOver.handOver(context, event))
        val handOver = CloudAppStandIn().receive(shadowOf(setup.component.application).nextStartedActivity)!!
        assertEquals(CloudAppStandIn.HandOver(event.uploadUri, "photo.jpg", attachment.attachmentId, setup.account.uuid), handOver)

        // Without the temporary URI the upload cannot start.
        viewModel.saveToCloud(attachment.attachmentId, attachment.attachmentUri, attachment.name, null)
        ShadowLooper.idleMainLooper()
        assertEquals(
            R.string.tus_upload_error_cant_extract_temp_url,
            viewModel.getAttachmentErrorLiveData().value!!.peekContent()
        )
    }

    @Test
    fun encryptedMailAsksForThePasswordAndDecryptsWithTheRightOne() {
        val keys = PgpTestKeys("User <user@example.org>", "right password")
        setup.mailbox.pgpSecretKeyRing = keys.armoredSecretKeyRing
        addMessage(1) {
            textBody = keys.encryptAndSign("The clear text")
            pgpType = "pgp/inline"
        }
        syncInbox()
        val viewModel = openMailView(storedMailId("m1"))
        val bodies = viewModel.getMailBodyItem().record()

        val ask = awaitValue("password question", viewModel.getAskForPasswordViewItemLiveData())
        assertEquals(storedMailId("m1"), ask.mailId)
        awaitUntil("mail and its text body loaded") {
            viewModel.getCurrentMail() != null &&
                setup.component.mailProviderClient.getMailTextBody(storedMailId("m1")) != null
        }

        viewModel.startDecrypting("wrong password", false)
        val error = awaitValue("decryption error", viewModel.getDecryptionErrorLiveData())
        assertEquals(R.string.pgp_decryption_error_wrong_password, error.messageRes)

        // Cancelled: no clear body comes.
        viewModel.startDecrypting("right password", false)
        viewModel.cancelDecryption()
        Thread.sleep(1_000)
        ShadowLooper.idleMainLooper()
        assertTrue(bodies.none { it.content == "The clear text" })
        assertFalse(viewModel.getLoadingViewLiveData().value!!.isLoading)

        viewModel.startDecrypting("right password", false)
        awaitUntil("clear body") { bodies.any { it.content == "The clear text" } }
        assertEquals(PgpSignatureViewItem.Status.VALID, viewModel.getPgpSignatureLiveData().value!!.status)
        assertNull(PgpModule.getSavedPassword(setup.account.id))
    }

    @Test
    fun publicKeyAttachmentIsImportedForAPgpAccountOtherwiseActivationIsAsked() {
        val sender = PgpTestKeys("Sender <sender@example.com>", "sender password")
        val keyData = sender.armoredPublicKeyRing.toByteArray()
        addMessage(1) {
            attachments.add(MailBackend.StubAttachment("application/pgp-keys", "sender.asc", keyData.size, content = keyData))
        }
        syncInbox()
        val viewModel = openMailView(storedMailId("m1"))
        val widget = awaitValue("import widget", viewModel.getKeyImportWidgetLiveData())
        assertEquals(1, widget.publicKeyAttachmentIds.size)
        awaitUntil("mail loaded") { viewModel.getCurrentMail() != null }

        viewModel.downloadAndImportPublicKey()
        assertTrue(awaitValue("activation question", viewModel.getAskForPgpActivationView()))
        assertNull(PgpModule.keyStore.getPublicKeyRings(setup.account.id))

        setup.account.isPgpEnabled = true
        setup.account.save(setup.component.preferences)
        viewModel.downloadAndImportPublicKey()
        val event = awaitValue("key import", viewModel.getPgpKeyImportLiveData()).peekContent()
        assertTrue(event.success)
        assertEquals(Hex.toHexString(sender.publicKeyRing.publicKey.fingerprint).uppercase(), event.fingerprint)
        assertEquals(listOf("Sender <sender@example.com>"), event.userIds)
        assertTrue(PgpModule.keyStore.getPublicKeyRings(setup.account.id)!!.contains(sender.publicKeyRing.publicKey.keyID))
    }

    @Test
    fun smartHeaderGivesLoadingThenTheServersSmartActionsOrNotLoaded() {
        setup.mailbox.addVirtualFolder("shopping", "shopping", "shopping")
        addMessage(1) {
            virtualFolderUids.add("shopping")
            smartActions.add(JSONObject().put("type", "track").put("label", "Track parcel").put("url", "https://example.com/track"))
        }
        addMessage(2) { virtualFolderUids.add("shopping") }
        syncInbox()
        val before = setup.virtualFolderEntity("shopping")
        setup.manager.sync(setup.account.uuid, before.toVirtualFolder())
        setup.awaitUntil("smart folder sync") { setup.virtualFolderEntity("shopping").lastRefreshed > before.lastRefreshed }
        setup.server.mailAttachments.smartActionsDelayMillis = 300

        val viewModel = openMailView(storedMailId("m1"))
        val item = awaitValue("mail item", viewModel.getMailLiveData())
        assertEquals(SmartHeaderType.TNT, item.smartHeaderType)
        val events = viewModel.getSmartHeaderInfoLiveData().record()
        viewModel.showSmartInboxTeaser(setup.account.uuid, item)
        awaitUntil("smart actions") { events.lastOrNull()?.peekContent()?.smartActionsLoadingState is Loaded }
        assertEquals(Loading, events.first().peekContent().smartActionsLoadingState)
        val loaded = events.last().peekContent().smartActionsLoadingState as Loaded
        assertEquals(listOf("Track parcel"), loaded.smartActions.map { it.label })
        assertTrue(events.last().peekContent().onBoardingRequired)

        val noActions = openMailView(storedMailId("m2"))
        val secondItem = awaitValue("mail item", noActions.getMailLiveData())
        val secondEvents = noActions.getSmartHeaderInfoLiveData().record()
        noActions.showSmartInboxTeaser(setup.account.uuid, secondItem)
        awaitUntil("no smart actions") { secondEvents.lastOrNull()?.peekContent()?.smartActionsLoadingState == NotLoaded }
    }

    @Test
    fun inboxAdMailIsShownFromItsStoredAdOrFallsBackWhenTheAdIsMissing() {
        syncInbox()
        val mailDao = setup.component.mailDatabase.mailDao()
        fun insertAdMail(uuid: String) = mailDao.insert(
            Generator.adEntity(
                id = 0, remoteMailUid = uuid, accountId = setup.account.id, accountUid = setup.account.uuid,
                folderId = inboxId
            )
        )
        val storedAd = insertAdMail("ad-1")
        val missingAd = insertAdMail("ad-2")
        setup.component.inboxAdDao.insertOrReplace(listOf(Generator.inboxAdData("ad-1", setup.account.uuid)))

        val viewModel = openMailView(storedAd)
        val ad = awaitValue("inbox ad", viewModel.getInboxAdLiveData())
        assertEquals("ad-1", ad.adUuid)
        assertEquals("subject", ad.subject)
        assertTrue(viewModel.isInboxAd)

        val fallback = openMailView(missingAd)
        val body = awaitValue("fallback body", fallback.getMailBodyItem()) { it.bodyDownloaded == 4 }
        assertNull(body.content)
        assertNull(fallback.getInboxAdLiveData().value)
    }
}
