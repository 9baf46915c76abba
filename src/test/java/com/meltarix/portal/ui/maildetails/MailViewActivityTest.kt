package com.meltarix.portal.ui.maildetails

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.meltarix.android.pgp.PgpModule
import com.meltarix.portal.stubs.CloudAppStandIn
import com.meltarix.portal.stubs.MailBackend
import de.web.mobile.android.mail.R
import java.io.File
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The mail view opened as the mail list and notifications open it, with mails synced from the
 * stub server: what it shows, and what its actions change in the database and on the server.
 */
@RunWith(RobolectricTestRunner::class)
class MailViewActivityTest {

    private lateinit var setup: MailViewTestSetup

    @Before
    fun setUp() {
        setup = MailViewTestSetup()
        // Tracking is allowed for every test, so tracked actions reach the stub endpoint.
        setup.component.consentStatusProvider.setTrackingAllowed(true)
    }

    @After
    fun tearDown() = setup.close()

    private fun text(activity: MailViewActivity, id: Int) = setup.view<TextView>(activity, id).text.toString()

    /** The body on screen: the text view's text, or the content of the file the web view shows. */
    private fun shownBody(activity: MailViewActivity): String {
        // The text view wins when it is visible. Otherwise the web view's last URL is a local file
        // whose content is the shown body.
        val textView = setup.view<TextView>(activity, R.id.mail_view_body_text)
        if (textView.visibility == View.VISIBLE) return textView.text.toString()
        // With nothing loaded yet the body is empty, which fails content checks until something
        // shows.
        val url = shadowOf(setup.view<WebView>(activity, R.id.mail_view_body_web)).lastLoadedUrl ?: return ""
        return File(android.net.Uri.parse(url).path!!).readText()
    }

    private fun shownDialog(what: String): AlertDialog {
        // Waits for an AlertDialog that is showing, not only one that has been created.
        setup.await(what) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** Clicks the first attachment row and picks [action] from the actions it offers. */
    private fun chooseAttachmentAction(activity: MailViewActivity, action: Int): ViewGroup {
        val rows = setup.view<ViewGroup>(activity, R.id.mail_view_attachments)
        setup.await("attachment row") { rows.childCount > 0 }
        rows.getChildAt(0).performClick()
        val list = shownDialog("attachment actions").listView
        // The action is picked by its label, so the order in the dialog does not matter. A missing
        // label throws.
        list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == activity.getString(action) }, 0)
        return rows
    }

    private fun syncSmartFolder(uid: String) {
        // The folder is added and the folder list synced first, so a local entity exists to sync.
        setup.mailbox.addVirtualFolder(uid, uid, uid)
        setup.sync.syncFolderList()
        val before = setup.sync.virtualFolderEntity(uid)
        setup.sync.manager.sync(setup.sync.account.uuid, before.toVirtualFolder())
        // lastRefreshed must pass its value from before the sync, which shows the sync has
        // finished, not just started.
        setup.sync.awaitUntil("smart folder sync") { setup.sync.virtualFolderEntity(uid).lastRefreshed > before.lastRefreshed }
    }

    @Test
    fun openingAMailShowsItsHeaderAndDownloadedBodyAndMarksItReadOnce() {
        val stored = setup.storeMail(1) { htmlBody = "<html><body><p>Hello HTML</p></body></html>" }
        // A freshly stored mail is unread, and opening it must change that.
        assertTrue(stored.unread)

        val activity = setup.open(stored).get()
        val webView = setup.view<WebView>(activity, R.id.mail_view_body_web)
        // The web view's load shows that the body was downloaded and written to a file.
        setup.await("body shown") { shadowOf(webView).lastLoadedUrl != null }

        assertEquals("Subject m1", text(activity, R.id.mail_view_subject))
        assertTrue(text(activity, R.id.mail_view_sender).contains("Sender"))
        val bodyFile = File(android.net.Uri.parse(shadowOf(webView).lastLoadedUrl).path!!)
        assertEquals("<html><body><p>Hello HTML</p></body></html>", bodyFile.readText())
        assertEquals(1, setup.mail("m1")!!.bodyDownloaded)
        setup.await("loading view hidden") { setup.view<View>(activity, R.id.mail_view_loading).visibility == View.GONE }

        setup.await("read on the server") { setup.mailbox.message("m1")!!.read }
        assertFalse(setup.mail("m1")!!.unread)
        // Exactly one flags request: opening marks the mail read once, not on every redraw.
        val flagRequests = setup.sync.server.requests.count { it.path!!.endsWith("/mail/m1/flags") }
        assertEquals(1, flagRequests)
    }

    @Test
    fun aFailedDownloadShowsTheTextBodyWithTheErrorAndOfflineThePreviewNoticeOnce() {
        val stored = setup.storeMail(2)
        // Deleted on the server after storing, so the body download fails.
        setup.mailbox.deleteMessage("m2")

        val activity = setup.open(stored).get()
        setup.await("text body shown") { shownBody(activity).contains("Text of m2") }
        assertEquals(4, setup.mail("m2")!!.bodyDownloaded)
        setup.await("error message") {
            ShadowToast.getTextOfLatestToast() == activity.getString(R.string.error_mail_body_loading)
        }

        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, a further download attempt shows the preview notice instead of
        // the error.
        shadowOf(connectivityManager).setActiveNetworkInfo(null)
        ShadowToast.reset()
        val viewModel = setup.fragment(activity).viewModel
        viewModel.downloadEmailBody()
        setup.await("preview notice") {
            ShadowToast.getTextOfLatestToast() == activity.getString(R.string.error_mail_body_preview_shown)
        }
        // Showing the failure again must not add a toast, so one toast remains in all.
        viewModel.showBodyCouldNotBeDownloaded(viewModel.getCurrentMail())
        // Idling repeatedly lets any late toast appear before the count.
        repeat(10) { setup.await("idle") { true } }
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun actionsChangeTheDatabaseAtOnceAndTheServerState() {
        val stored = setup.storeMail(3)
        val activity = setup.open(stored).get()
        val viewModel = setup.fragment(activity).viewModel
        setup.await("mail loaded") { viewModel.getCurrentMail() != null }

        // The database changes at once; the server state is only awaited after.
        shadowOf(activity).clickMenuItem(R.id.mail_view_menu_star)
        assertTrue(setup.mail("m3")!!.starred)
        setup.await("starred on the server") { setup.mailbox.message("m3")!!.flagged }
        setup.await("star tracked") {
            setup.sync.server.accounts.trackingEvents.any { it.optString("action") == "favorite_enable" }
        }
        // Waits for the view model to see the star, so the toggle below unstars.
        setup.await("mail reloaded starred") { viewModel.isStarred() }
        viewModel.toggleStar()
        assertFalse(setup.mail("m3")!!.starred)
        setup.await("unstarred on the server") { !setup.mailbox.message("m3")!!.flagged }

        // Read on the server first, so the later unread state there shows the change.
        setup.await("read on the server") { setup.mailbox.message("m3")!!.read }
        viewModel.markAsUnread()
        assertTrue(setup.mail("m3")!!.unread)
        setup.await("unread on the server") { !setup.mailbox.message("m3")!!.read }

        viewModel.moveMail(setup.folderId("ARCHIVE"))
        assertEquals(setup.folderId("ARCHIVE"), setup.mail("m3")!!.folderId)
        setup.await("moved on the server") { setup.mailbox.message("m3")!!.folderUid == "ARCHIVE" }

        viewModel.markAsSpam()
        assertEquals(setup.folderId("SPAM"), setup.mail("m3")!!.folderId)
        setup.await("spam on the server") { setup.mailbox.message("m3")!!.folderUid == "SPAM" }
        // No spam moves the mail to the inbox, not back to ARCHIVE where it was before.
        viewModel.markAsNoSpam()
        assertEquals(setup.folderId("INBOX"), setup.mail("m3")!!.folderId)
        setup.await("no spam on the server") { setup.mailbox.message("m3")!!.folderUid == "INBOX" }

        // The local row is removed, while on the server the mail moves to trash.
        viewModel.deleteMail()
        assertNull(setup.mail("m3"))
        setup.await("in the server's trash") { setup.mailbox.message("m3")!!.folderUid == "TRASH" }
    }

    @Test
    fun theReadReceiptQuestionIsAnsweredOnTheServerAndDoesNotComeBack() {
        // Both mails ask for a read receipt: one is answered with send, the other with deny.
        val sendMail = setup.storeMail(4) { dispositionNotificationExpected = true }
        val denyMail = setup.storeMail(5) { dispositionNotificationExpected = true }
        assertTrue(sendMail.dispositionNotificationExpected)

        var activity = setup.open(sendMail).get()
        setup.await("question shown") { setup.view<View>(activity, R.id.mail_view_read_receipt).visibility == View.VISIBLE }
        setup.view<View>(activity, R.id.mail_view_read_receipt_send).performClick()
        setup.await("receipt sent") { setup.mailbox.message("m4")!!.dispositionNotificationAnswer == "sent" }
        setup.await("stored as answered") { !setup.mail("m4")!!.dispositionNotificationExpected }

        activity = setup.open(denyMail).get()
        setup.await("question shown") { setup.view<View>(activity, R.id.mail_view_read_receipt).visibility == View.VISIBLE }
        setup.view<View>(activity, R.id.mail_view_read_receipt_deny).performClick()
        setup.await("receipt denied") { setup.mailbox.message("m5")!!.dispositionNotificationAnswer == "denied" }
        setup.await("stored as answered") { !setup.mail("m5")!!.dispositionNotificationExpected }

        // The mail is reopened from the stored row, now marked answered, so the question must not
        // come back.
        activity = setup.open(setup.mail("m4")!!).get()
        val viewModel = setup.fragment(activity).viewModel
        setup.await("mail loaded") { viewModel.getMailLiveData().value != null }
        // Idling ten times before the negative check gives a late show the chance to happen.
        repeat(10) { setup.await("idle") { true } }
        assertEquals(View.GONE, setup.view<View>(activity, R.id.mail_view_read_receipt).visibility)
    }

    @Test
    fun newsletterUnsubscriptionOneClickCallsTheServerOtherwiseOpensTheUri() {
        val base = setup.sync.server.baseUrl
        val oneClick = setup.storeMail(6) {
            // The URI points at the stub server, and with the one-click flag the app calls it
            // instead of opening a browser.
            newsletterUnsubscribeUri = base + "newsletter/unsubscribe/m6"
            oneClickNewsletterUnsubscription = true
        }
        assertTrue(oneClick.psmIsOneClickUnsubscription)
        var activity = setup.open(oneClick).get()
        var viewModel = setup.fragment(activity).viewModel
        setup.await("mail loaded") { viewModel.getCurrentMail() != null }
        viewModel.unsubscribeFromNewsletter()
        setup.await("unsubscribed") { setup.mailbox.message("m6")!!.unsubscribed }
        setup.await("success shown") {
            ShadowToast.getTextOfLatestToast() == activity.getString(R.string.success_one_click_unsubscribe)
        }
        // With the message gone, the next one-click call fails and shows the error toast.
        setup.mailbox.deleteMessage("m6")
        viewModel.unsubscribeFromNewsletter()
        setup.await("failure shown") {
            ShadowToast.getTextOfLatestToast() == activity.getString(R.string.error_one_click_unsubscribe)
        }

        // Without the one-click flag, the URI opens in a browser.
        val web = setup.storeMail(7) { newsletterUnsubscribeUri = "https://newsletter.example.org/unsubscribe?u=7" }
        activity = setup.open(web).get()
        viewModel = setup.fragment(activity).viewModel
        setup.await("mail loaded") { viewModel.getCurrentMail() != null }
        viewModel.unsubscribeFromNewsletter()
        setup.await("browser opened") {
            shadowOf(activity).peekNextStartedActivity()?.dataString == "https://newsletter.example.org/unsubscribe?u=7"
        }
    }

    @Test
    fun actionsTrustedMailsAndBodyLinkClicksReachTheTrackingEndpoint() {
        setup.storeMail(8) {
            trustedSender = true
            virtualFolderUids.add("newsletter")
        }
        // The newsletter folder must be synced for the mail to be in it locally.
        syncSmartFolder("newsletter")
        fun tracked(action: String) = setup.sync.server.accounts.trackingEvents.any { it.optString("action") == action }

        val activity = setup.open(setup.mail("m8")!!).get()
        setup.await("trusted mail tracked") { tracked("trusted_maildetail") }
        setup.await("mail shown") { setup.fragment(activity).viewModel.getMailLiveData().value != null }

        val webView = setup.view<WebView>(activity, R.id.mail_view_body_web)
        val link = Uri.parse("https://shop.example.org/offer")
        // The web view client is driven directly, as a user tap: main frame, with a gesture, not a
        // redirect.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = link
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // One body link click gives two events.
        setup.await("link click tracked") { tracked("click_body_link") && tracked("pga_mail_link_click") }
        // The link opens outside the web view.
        assertEquals(link, shadowOf(activity).nextStartedActivity.data)

        shadowOf(activity).clickMenuItem(R.id.mail_view_menu_spam)
        setup.await("action tracked") { tracked("spam") }
        setup.await("spam on the server") { setup.mailbox.message("m8")!!.folderUid == "SPAM" }
        // Marking as spam closes the mail view.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anAttachmentIsSavedOnTheDeviceWithItsStatusInItsRow() {
        val stored = setup.storeMail(9) {
            // The inline image added alongside gets no row of its own.
            attachments.add(MailBackend.StubAttachment("application/pdf", "report.pdf", 11, content = "PDF content".toByteArray()))
            attachments.add(MailBackend.StubAttachment("image/png", "b.png", 3, inline = true, contentId = "img1"))
        }
        val activity = setup.open(stored).get()
        val rows = chooseAttachmentAction(activity, R.string.mail_view_attachment_save)
        setup.await("saved") { (rows.getChildAt(0) as TextView).text.startsWith("report.pdf: saved to ") }
        // One row only, because the inline image is not listed.
        assertEquals(1, rows.childCount)
        // The text after the prefix is the saved file's path.
        val path = (rows.getChildAt(0) as TextView).text.removePrefix("report.pdf: saved to ").toString()
        assertEquals("PDF content", File(path).readText())
    }

    @Test
    fun saveToCloudHandsTheServersUploadUrlToTheCloudApp() {
        val stored = setup.storeMail(10) {
            attachments.add(MailBackend.StubAttachment("image/jpeg", "photo.jpg", 5, content = "JPEG!".toByteArray()))
        }
        val activity = setup.open(stored).get()
        chooseAttachmentAction(activity, R.string.mail_view_attachment_save_to_cloud)
        setup.await("handed over") { shadowOf(activity).peekNextStartedActivity() != null }
        val handOver = CloudAppStandIn().receive(shadowOf(activity).nextStartedActivity)!!
        assertEquals("photo.jpg", handOver.attachmentName)
        assertEquals(setup.sync.account.uuid, handOver.accountUuid)
        val upload = setup.component.okHttpClient.newCall(Request.Builder().url(handOver.uploadUri!!).build()).execute()
        assertEquals("JPEG!", upload.use { it.body!!.string() })
    }

    @Test
    fun anEncryptedMailIsDecryptedWithTheTypedPasswordAndReopensDecryptedWithTheKeptOne() {
        val keys = PgpTestKeys("User <user@example.org>", "right password")
        setup.mailbox.pgpSecretKeyRing = keys.armoredSecretKeyRing
        val stored = setup.storeMail(11) {
            // The mail is encrypted and signed with the test keys, whose secret key ring is on the
            // server mailbox.
            textBody = keys.encryptAndSign("The clear text")
            pgpType = "pgp/inline"
        }
        val controller = setup.open(stored)
        var activity = controller.get()
        fun decrypt(dialog: AlertDialog, password: String) {
            dialog.findViewById<EditText>(android.R.id.edit)!!.setText(password)
            // The checked box keeps the password for later opens.
            dialog.findViewById<CheckBox>(android.R.id.checkbox)!!.isChecked = true
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // A wrong password first: the error shows, and the question is asked again.
        decrypt(shownDialog("password question"), "wrong password")
        setup.await("error shown") {
            (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)?.text ==
                activity.getString(R.string.pgp_decryption_error_wrong_password)
        }
        decrypt(shownDialog("password asked again"), "right password")
        setup.await("clear text") { shownBody(activity) == "The clear text" }
        assertEquals("Signed by User <user@example.org>", text(activity, R.id.mail_view_pgp_signature))
        // Recreated (rotated), the screen shows the decrypted mail without the earlier error.
        activity = controller.recreate().get()
        setup.await("clear text after recreation") { shownBody(activity) == "The clear text" }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // The box was checked, so the right password was kept, and reopening decrypts without
        // asking.
        val kept = PgpModule.getSavedPassword(stored.accountId)
        assertEquals("right password", kept)
        activity = setup.open(setup.mail("m11")!!).get()
        setup.await("clear text with the kept password") { shownBody(activity) == "The clear text" }
        // Idling many times lets a late password question or error replace the clear text before
        // the final check.
        repeat(20) { setup.await("idle") { true } }
        assertEquals("The clear text", shownBody(activity))
    }

    @Test
    fun aPublicKeyAttachmentIsImportedOnceTheAccountTurnsOnPgp() {
        val sender = PgpTestKeys("Sender <sender@example.com>", "sender password")
        val keyData = sender.armoredPublicKeyRing.toByteArray()
        val stored = setup.storeMail(12) {
            // The size is the byte length of the armored key.
            attachments.add(MailBackend.StubAttachment("application/pgp-keys", "sender.asc", keyData.size, content = keyData))
        }
        val activity = setup.open(stored).get()
        val importKey = setup.view<View>(activity, R.id.mail_view_import_key)
        setup.await("import widget") { importKey.visibility == View.VISIBLE }
        importKey.performClick()
        // The import asks to turn on PGP for the account, and the key is stored only after yes.
        shownDialog("activation question").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        setup.await("key imported") {
            ShadowToast.getTextOfLatestToast() == activity.getString(R.string.mail_view_pgp_key_imported, "Sender <sender@example.com>")
        }
        // The key is stored under the sender key's id, for the mail's account.
        assertTrue(PgpModule.keyStore.getPublicKeyRings(stored.accountId)!!.contains(sender.publicKeyRing.publicKey.keyID))
    }

    @Test
    fun aParcelMailShowsItsSmartHeaderWithItsActions() {
        setup.storeMail(13) {
            virtualFolderUids.add("shopping")
            // The mail's one smart action becomes the header's first child.
            smartActions.add(JSONObject().put("type", "track").put("label", "Track parcel").put("url", "https://example.com/track"))
        }
        syncSmartFolder("shopping")
        val activity = setup.open(setup.mail("m13")!!).get()
        val header = setup.view<ViewGroup>(activity, R.id.mail_view_smart_header)
        setup.await("smart header") { header.visibility == View.VISIBLE }
        val action = header.getChildAt(0) as TextView
        assertEquals("Track parcel", action.text)
        action.performClick()
        // The action opens its URL.
        assertEquals("https://example.com/track", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun loadExternalContentShowsTheImagesAtOnce() {
        val stored = setup.storeMail(14) {
            // The body refers to the inline image only by its content id.
            htmlBody = "<html><body><img src=\"cid:img1\"></body></html>"
            attachments.add(MailBackend.StubAttachment("image/png", "b.png", 3, inline = true, contentId = "img1", content = "PNG".toByteArray()))
        }
        val activity = setup.open(stored).get()
        val webView = setup.view<WebView>(activity, R.id.mail_view_body_web)
        val hint = setup.view<View>(activity, R.id.mail_view_external_content_hint)
        setup.await("hint shown") { hint.visibility == View.VISIBLE && shownBody(activity).contains("cid:img1") }
        // Network images stay blocked until the user allows external content.
        assertTrue(webView.settings.blockNetworkImage)

        setup.view<View>(activity, R.id.mail_view_load_external_content).performClick()
        // The click unblocks them at once, before any reload.
        assertFalse(webView.settings.blockNetworkImage)
        assertEquals(View.GONE, hint.visibility)
        // After the click, the body refers to the inline attachment's stored file instead of the
        // cid.
        setup.await("inline image shown") { shownBody(activity).contains("inline_attachments/") }
    }
}
