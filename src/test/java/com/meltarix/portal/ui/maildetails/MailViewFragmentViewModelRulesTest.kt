package com.meltarix.portal.ui.maildetails

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import com.meltarix.portal.android.database.utils.Generator
import com.meltarix.portal.database.orm.Mail
import com.meltarix.portal.model.Folder
import com.meltarix.portal.stubs.MailBackend
import com.meltarix.portal.ui.maildetails.viewitem.MailBodyItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The rules under the mail view, on the view model the app builds for a mail synced from the
 * stub server.
 */
@RunWith(RobolectricTestRunner::class)
class MailViewFragmentViewModelRulesTest {

    private lateinit var setup: MailViewTestSetup

    @Before
    fun setUp() {
        setup = MailViewTestSetup()
    }

    @After
    fun tearDown() = setup.close()

    private fun viewModel(mailId: Long): MailViewFragmentViewModel =
        setup.component.createMailViewFragmentViewModel(mailId, Folder.ImapFolder(setup.folderId("INBOX")))

    private fun storedMail(mailId: Long): Mail = setup.component.mailProviderClient.getMail(mailId)!!

    @Test
    fun loadMailBodyRendersByBodyState() {
        val id = setup.storeMail(1).id
        // Marked for download before the view model exists, so its first item is the loading one
        // awaited below.
        setup.component.mailBodyDownloader.prepareDownload(id)
        val viewModel = viewModel(id)
        // State 3: an empty item that is still loading; the next update renders the body.
        setup.await("downloading item") { viewModel.getMailBodyItem().value?.bodyDownloaded == 3 }
        assertTrue(viewModel.getMailBodyItem().value!!.isLoading)

        // Only the copy passed in carries the file body; the stored row keeps its own state.
        val downloaded = storedMail(id).copy(bodyDownloaded = 1, localBodyUri = "file:///data/body_1.html")
        viewModel.loadMailBody(downloaded)
        setup.await("file body") { viewModel.getMailBodyItem().value?.bodyDownloaded == 1 }
        assertEquals("file:///data/body_1.html", viewModel.getMailBodyItem().value!!.bodyUri.value)
        assertFalse(viewModel.getLoadingViewLiveData().value!!.isLoading)

        // Once loaded, later updates do not render again.
        viewModel.loadMailBody(storedMail(id).copy(bodyDownloaded = 0))
        // A condition that always holds just idles the main looper once, letting posted work run
        // before the check.
        setup.await("idle") { true }
        // Still 1: the state-0 update after a rendered body was ignored.
        assertEquals(1, viewModel.getMailBodyItem().value!!.bodyDownloaded)

        // State 0 on a fresh view model: an empty body, no loading view.
        val emptyId = setup.storeMail(2).id
        setup.component.mailBodyDownloader.prepareDownload(emptyId)
        val emptyModel = viewModel(emptyId)
        // Waits for the loading item first, so the state-0 update below follows a load rather than
        // replacing the first render.
        setup.await("downloading item") { emptyModel.getMailBodyItem().value?.bodyDownloaded == 3 }
        emptyModel.loadMailBody(storedMail(emptyId).copy(bodyDownloaded = 0))
        setup.await("empty body") { emptyModel.getMailBodyItem().value?.bodyDownloaded == 0 }
        assertNull(emptyModel.getMailBodyItem().value!!.content)
        assertFalse(emptyModel.getMailBodyItem().value!!.bodyUri.isPresent)
        assertFalse(emptyModel.getLoadingViewLiveData().value!!.isLoading)
    }

    @Test
    fun theReadReceiptQuestionNeedsAnExpectingMailAFolderThatAllowsItAndAConnection() {
        fun asks(mail: MailBackend.StubMessage.() -> Unit, folderUid: String = "INBOX", online: Boolean = true): Boolean {
            // Offset past the server's message count, so every call adds a message with a new
            // index and server id.
            val index = setup.mailbox.messages.size + 10
            val id = setup.storeMail(index, folderUid, mail).id
            val connectivityManager = setup.component.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // The network stays cleared for the rest of the test, which is why the offline case is
            // the last call.
            if (!online) shadowOf(connectivityManager).setActiveNetworkInfo(null)
            val viewModel = viewModel(id)
            val asked = mutableListOf<Boolean>()
            // Any emission counts as the question being asked, whatever its value.
            viewModel.getDispositionNotification().observeForever { asked.add(it) }
            setup.await("mail shown") { viewModel.getMailLiveData().value != null && viewModel.folderTypeLiveData.value != null }
            // Several more turns for posted work, so a late question is still caught before the
            // list is read.
            repeat(5) { setup.await("idle") { true } }
            return asked.isNotEmpty()
        }
        assertTrue(asks({ dispositionNotificationExpected = true }))
        assertFalse(asks({ dispositionNotificationExpected = false }))
        // The mail expects a notification, but in the sent folder no question is asked.
        assertFalse(asks({ dispositionNotificationExpected = true }, folderUid = "SENT"))
        assertFalse(asks({ dispositionNotificationExpected = true }, online = false))
    }

    @Test
    fun theExternalContentHintShowsForImagesOfUntrustedSendersUntilContentIsLoaded() {
        val withImages: MailBackend.StubMessage.() -> Unit = {
            attachments.add(MailBackend.StubAttachment("image/png", "b.png", 300, inline = true, contentId = "img1"))
        }
        val untrusted = setup.storeMail(1, configure = withImages).id
        var viewModel = viewModel(untrusted)
        // With inline images from an untrusted sender, the hint shows while external content stays
        // off.
        setup.await("hint shown") { viewModel.getLoadExternalContentView().value == View.VISIBLE }
        assertEquals(false, viewModel.getLoadExternalContent().value)

        // Hides the hint at once and stores showPictures on the mail; a new view model then reads
        // that flag.
        viewModel.setLoadExternalContentForMail()
        assertEquals(View.GONE, viewModel.getLoadExternalContentView().value)
        setup.await("stored for the mail") { setup.mail("m1")!!.showPictures }
        viewModel = viewModel(untrusted)
        setup.await("content loaded") { viewModel.getLoadExternalContent().value == true }
        assertNotEquals(View.VISIBLE, viewModel.getLoadExternalContentView().value)

        // Same inline image, with the sender marked trusted as well.
        val trusted = setup.storeMail(2) { withImages(); trustedSender = true }.id
        viewModel = viewModel(trusted)
        setup.await("no hint for a trusted sender") { viewModel.getLoadExternalContentView().value == View.GONE }
        assertEquals(true, viewModel.getLoadExternalContent().value)

        // Saved to preferences before the view model is built, so the account setting is in place
        // when it loads.
        setup.sync.account.setLoadExternalContent(true)
        setup.sync.account.save(setup.component.preferences)
        viewModel = viewModel(setup.storeMail(3, configure = withImages).id)
        setup.await("no hint when the account loads content") { viewModel.getLoadExternalContentView().value == View.GONE }
    }

    @Test
    fun onlyOneBodyDownloadRunsAtATime() {
        val id = setup.storeMail(1) { htmlBody = "<p>one</p>" }.id
        setup.component.mailBodyDownloader.prepareDownload(id)
        val viewModel = viewModel(id)
        setup.await("mail loaded") { viewModel.getCurrentMail() != null }
        // Only HTML body fetches of m1, the server id of index 1, are counted.
        fun bodyRequests() = setup.sync.server.requests.count {
            it.path!!.endsWith("/mail/m1/body") && it.getHeader("Accept") == "text/html"
        }

        viewModel.downloadEmailBody()
        // The second call comes while the first runs and starts no request; exactly one is counted
        // below.
        viewModel.downloadEmailBody()
        setup.await("downloaded") { setup.mail("m1")!!.bodyDownloaded == MailBodyItem.BODY_DOWNLOADED }
        setup.await("file body shown") { viewModel.getMailBodyItem().value?.bodyUri?.isPresent == true }
        assertEquals(1, bodyRequests())

        // Once the first download has finished, a new call fetches the body again.
        viewModel.downloadEmailBody()
        setup.await("second download") { bodyRequests() == 2 }
    }

    @Test
    fun inboxAdMailWithoutItsAdFallsBackToAnEmptyBody() {
        val inbox = setup.storeMail(1).folderId
        // Inserted straight into the database in the inbox, not synced from the server.
        val adMail = setup.component.mailDatabase.mailDao().insert(
            Generator.adEntity(0, "ad-2", setup.sync.account.id, setup.sync.account.uuid, folderId = inbox)
        )
        val viewModel = viewModel(adMail)
        // State 4 is the fallback item: no content and no ad.
        setup.await("fallback body") { viewModel.getMailBodyItem().value?.bodyDownloaded == 4 }
        assertNull(viewModel.getMailBodyItem().value!!.content)
        assertNull(viewModel.getInboxAdLiveData().value)
    }
}
