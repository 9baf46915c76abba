package com.meltarix.portal.ui.maildetails

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import de.web.mobile.android.mail.R
import java.io.File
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
        setup.component.consentStatusProvider.setTrackingAllowed(true)
    }

    @After
    fun tearDown() = setup.close()

    private fun text(activity: MailViewActivity, id: Int) = setup.view<TextView>(activity, id).text.toString()

    /** The body on screen: the text view's text, or the content of the file the web view shows. */
    private fun shownBody(activity: MailViewActivity): String {
        val textView = setup.view<TextView>(activity, R.id.mail_view_body_text)
        if (textView.visibility == View.VISIBLE) return textView.text.toString()
        val url = shadowOf(setup.view<WebView>(activity, R.id.mail_view_body_web)).lastLoadedUrl ?: return ""
        return File(android.net.Uri.parse(url).path!!).readText()
    }

    @Test
    fun openingAMailShowsItsHeaderAndDownloadedBodyAndMarksItReadOnce() {
        val stored = setup.storeMail(1) { htmlBody = "<html><body><p>Hello HTML</p></body></html>" }
        assertTrue(stored.unread)

        val activity = setup.open(stored).get()
        val webView = setup.view<WebView>(activity, R.id.mail_view_body_web)
        setup.await("body shown") { shadowOf(webView).lastLoadedUrl != null }

        assertEquals("Subject m1", text(activity, R.id.mail_view_subject))
        assertTrue(text(activity, R.id.mail_view_sender).contains("Sender"))
        val bodyFile = File(android.net.Uri.parse(shadowOf(webView).lastLoadedUrl).path!!)
        assertEquals("<html><body><p>Hello HTML</p></body></html>", bodyFile.readText())
        assertEquals(1, setup.mail("m1")!!.bodyDownloaded)
        setup.await("loading view hidden") { setup.view<View>(activity, R.id.mail_view_loading).visibility == View.GONE }

        setup.await("read on the server") { setup.mailbox.message("m1")!!.read }
        assertFalse(setup.mail("m1")!!.unread)
        val flagRequests = setup.sync.server.requests.count { it.path!!.endsWith("/mail/m1/flags") }
        assertEquals(1, flagRequests)
    }

    @Test
    fun aFailedDownloadShowsTheTextBodyWithTheErrorAndOfflineThePreviewNoticeOnce() {
        val stored = setup.storeMail(2)
        setup.mailbox.deleteMessage("m2")

        val activity = setup.open(stored).get()
        setup.await("text body shown") { shownBody(activity).contains("Text of m2") }
        assertEquals(4, setup.mail("m2")!!.bodyDownloaded)
        setup.await("error message") {
            ShadowToast.getTextOfLatestToast() == activity.getString(R.string.error_mail_body_loading)
        }

        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivityManager).setActiveNetworkInfo(null)
        ShadowToast.reset()
        val viewModel = setup.fragment(activity).viewModel
        viewModel.downloadEmailBody()
        setup.await("preview notice") {
            ShadowToast.getTextOfLatestToast() == activity.getString(R.string.error_mail_body_preview_shown)
        }
        viewModel.showBodyCouldNotBeDownloaded(viewModel.getCurrentMail())
        repeat(10) { setup.await("idle") { true } }
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun actionsChangeTheDatabaseAtOnceAndTheServerState() {
        val stored = setup.storeMail(3)
        val activity = setup.open(stored).get()
        val viewModel = setup.fragment(activity).viewModel
        setup.await("mail loaded") { viewModel.getCurrentMail() != null }

        shadowOf(activity).clickMenuItem(R.id.mail_view_menu_star)
        assertTrue(setup.mail("m3")!!.starred)
        setup.await("starred on the server") { setup.mailbox.message("m3")!!.flagged }
        setup.await("star tracked") {
            setup.sync.server.accounts.trackingEvents.any { it.optString("action") == "favorite_enable" }
        }
        setup.await("mail reloaded starred") { viewModel.isStarred() }
        viewModel.toggleStar()
        assertFalse(setup.mail("m3")!!.starred)
        setup.await("unstarred on the server") { !setup.mailbox.message("m3")!!.flagged }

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
        viewModel.markAsNoSpam()
        assertEquals(setup.folderId("INBOX"), setup.mail("m3")!!.folderId)
        setup.await("no spam on the server") { setup.mailbox.message("m3")!!.folderUid == "INBOX" }

        viewModel.deleteMail()
        assertNull(setup.mail("m3"))
        setup.await("in the server's trash") { setup.mailbox.message("m3")!!.folderUid == "TRASH" }
    }

    @Test
    fun theReadReceiptQuestionIsAnsweredOnTheServerAndDoesNotComeBack() {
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

        activity = setup.open(setup.mail("m4")!!).get()
        val viewModel = setup.fragment(activity).viewModel
        setup.await("mail loaded") { viewModel.getMailLiveData().value != null }
        repeat(10) { setup.await("idle") { true } }
        assertEquals(View.GONE, setup.view<View>(activity, R.id.mail_view_read_receipt).visibility)
    }

    @Test
    fun newsletterUnsubscriptionOneClickCallsTheServerOtherwiseOpensTheUri() {
        val base = setup.sync.server.baseUrl
        val oneClick = setup.storeMail(6) {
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
        setup.mailbox.deleteMessage("m6")
        viewModel.unsubscribeFromNewsletter()
        setup.await("failure shown") {
            ShadowToast.getTextOfLatestToast() == activity.getString(R.string.error_one_click_unsubscribe)
        }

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
        setup.mailbox.addVirtualFolder("newsletter", "newsletter", "newsletter")
        setup.storeMail(8) {
            trustedSender = true
            virtualFolderUids.add("newsletter")
        }
        val before = setup.sync.virtualFolderEntity("newsletter")
        setup.sync.manager.sync(setup.sync.account.uuid, before.toVirtualFolder())
        setup.sync.awaitUntil("smart folder sync") {
            setup.sync.virtualFolderEntity("newsletter").lastRefreshed > before.lastRefreshed
        }
        fun tracked(action: String) = setup.sync.server.accounts.trackingEvents.any { it.optString("action") == action }

        val activity = setup.open(setup.mail("m8")!!).get()
        setup.await("trusted mail tracked") { tracked("trusted_maildetail") }
        setup.await("mail shown") { setup.fragment(activity).viewModel.getMailLiveData().value != null }

        val webView = setup.view<WebView>(activity, R.id.mail_view_body_web)
        val link = Uri.parse("https://shop.example.org/offer")
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = link
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        setup.await("link click tracked") { tracked("click_body_link") && tracked("pga_mail_link_click") }
        assertEquals(link, shadowOf(activity).nextStartedActivity.data)

        shadowOf(activity).clickMenuItem(R.id.mail_view_menu_spam)
        setup.await("action tracked") { tracked("spam") }
        setup.await("spam on the server") { setup.mailbox.message("m8")!!.folderUid == "SPAM" }
        assertTrue(activity.isFinishing)
    }
}
