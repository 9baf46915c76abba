/*
 * Each test builds a MailSyncTestSetup with an inbox of 30 stub messages and syncs the folder
 * list. It then runs folder syncs through the FolderSyncManager and compares the mails stored in
 * Room with the stub mailbox and with the requests the stub server recorded. syncAndWait blocks
 * until the folder's lastChecked time moves, so assertions made after it see a finished sync. The
 * tests cover the first sync, delta syncs, ETag not-modified answers, paging with loadMore and the
 * tracking of sync errors.
 */
package com.meltarix.portal.core.restmail.sync

import com.meltarix.portal.stubs.MailBackend

import kotlinx.coroutines.runBlocking

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.RobolectricTestRunner

/**
 * The sync of a real (IMAP) folder, started through the app's entry point against the stub
 * server and checked in the database.
 */
@RunWith(RobolectricTestRunner::class)
class BaseFolderSyncTest {

    private lateinit var setup: MailSyncTestSetup

    @Before
    fun setUp() {
        setup = MailSyncTestSetup()
        setup.mailbox.addFolder("INBOX", "Inbox", "INBOX")
        (1..30).forEach { setup.mailbox.addMessage(setup.message(it)) }
        // Only m30 gets flags, trust and two attachments (one inline with a content id), so its
        // fields stand apart from the defaults of the other messages.
        setup.mailbox.message("m30")!!.apply {
            flagged = true
            read = true
            trustedSender = true
            attachments.add(MailBackend.StubAttachment("application/pdf; name=a.pdf", "a.pdf", 1200))
            attachments.add(MailBackend.StubAttachment("image/png", "b.png", 300, inline = true, contentId = "img1"))
        }
        // The folder list must be synced first, so that the INBOX entity exists for folderEntity
        // and syncAndWait.
        setup.syncFolderList()
    }

    @After
    fun tearDown() = setup.close()

    /**
     * A getter that reloads the entity on every access, so it reflects the latest sync.
     */
    private val inbox get() = setup.folderEntity("INBOX")

    @Test
    fun initialSyncStoresTheNewest25HeadersWithFlagsAttachmentsTrustAndTheFolderState() {
        setup.syncAndWait("INBOX")

        val mails = setup.storedMails(inbox.id)
        // With 30 messages on the server, the first sync stores 25: m30 down to m6, newest first.
        assertEquals((30 downTo 6).map { "m$it" }, mails.keys.toList())
        val newest = mails.getValue("m30")
        assertTrue(newest.starred)
        assertFalse(newest.unread)
        assertTrue(newest.isTrusted)
        assertEquals("check-m30", newest.trustedCheckId)
        assertTrue(newest.hasAttachments && newest.hasNonInlineAttachments)
        assertEquals("../../mail/m30", newest.remoteMailUid)
        assertTrue(mails.getValue("m29").unread)

        val attachments = setup.component.mailDatabase.attachmentDao().getAttachments(newest.id).sortedBy { it.attachmentId }
        // Attachments are stored with negative ids. Sorted ascending, -2 is the inline PNG and -1
        // is the PDF, whose download URI ends in index 0.
        assertEquals(listOf(-2, -1), attachments.map { it.attachmentId })
        assertEquals(listOf("image/png", "application/pdf"), attachments.map { it.mimeType })
        assertEquals("../../mail/m30/attachments/0", attachments[1].downloadUri)

        assertNotNull(inbox.etag)
        // The hidden total counts all 30 server messages, not only the 25 stored ones.
        assertEquals(30, inbox.hiddenTotalCount)
        assertEquals("Text of m30", newest.textBody)
        // The first sync also fetches the newest mail's text body and marks its preview as
        // downloaded.
        assertEquals(1, newest.previewDownloaded)
    }

    @Test
    fun subsequentSyncInsertsUpdatesAndDeletesExactlyTheServerChanges() {
        setup.syncAndWait("INBOX")
        val before = setup.storedMails(inbox.id)

        setup.mailbox.addMessage(setup.message(31))
        setup.mailbox.message("m20")!!.flagged = true
        setup.mailbox.deleteMessage("m15")
        setup.syncAndWait("INBOX")

        val after = setup.storedMails(inbox.id)
        // Exactly m31 is added and m15 is removed.
        assertEquals(before.keys + "m31" - "m15", after.keys)
        assertTrue(after.getValue("m20").starred)
        // The flag change updates the existing row in place, keeping its database id.
        assertEquals(before.getValue("m20").id, after.getValue("m20").id)
        // Every other stored mail is unchanged, field for field.
        assertEquals(before - "m15" - "m20", after - "m31" - "m20")
    }

    @Test
    fun aFailedAdLoadLeavesTheSyncStoringItsNewMails() {
        setup.syncAndWait("INBOX")
        // This ad lacks its uuid, so loading it fails. The sync must still store m31.
        setup.server.inboxAds.addAd(setup.account.uuid, JSONObject().put("subject", "An ad without its uuid"))
        setup.mailbox.addMessage(setup.message(31))
        setup.syncAndWait("INBOX")

        assertTrue("m31" in setup.storedMails(inbox.id))
    }

    @Test
    fun unchangedFolderAnswersNotModifiedAndOnlyMissingTextBodiesAreFetched() {
        setup.syncAndWait("INBOX")
        val dao = setup.component.mailDatabase.mailDao()
        // Clearing m10's body and preview simulates a mail whose text has not been fetched yet.
        val withoutBody = setup.storedMails(inbox.id).getValue("m10").apply {
            previewDownloaded = 0
            preview = null
            textBody = null
        }
        dao.update(withoutBody)
        val before = setup.storedMails(inbox.id) - "m10"
        val etag = inbox.etag
        val requestsBefore = setup.server.requests.size

        setup.syncAndWait("INBOX")

        val requests = setup.server.requests.drop(requestsBefore)
        // The second sync sends the stored ETag as If-None-Match with the mail list request and
        // sends no request that accepts text/uri-list.
        assertEquals(etag, requests.first { it.path!!.contains("/mails") }.getHeader("If-None-Match"))
        assertTrue(requests.none { it.getHeader("Accept") == "text/uri-list" })
        assertEquals(etag, inbox.etag)
        val after = setup.storedMails(inbox.id)
        // Only m10 changes: its missing text body is fetched again, while the ETag stays the same.
        assertEquals(before, after - "m10")
        assertEquals("Text of m10", after.getValue("m10").textBody)
    }

    @Test
    fun loadMorePagesOlderMailsAndFetchesMissingMailsBySearch() = runBlocking {
        (31..45).forEach { setup.mailbox.addMessage(setup.message(it)) }
        setup.syncAndWait("INBOX")
        assertEquals((45 downTo 21).map { "m$it" }, setup.storedMails(inbox.id).keys.toList())
        val dao = setup.component.mailDatabase.mailDao()
        // Deleting m25 locally leaves a gap inside the stored range.
        dao.deleteByIds(listOf(setup.storedMails(inbox.id).getValue("m25").id))
        val etag = inbox.etag

        // After loadMore, m20 down to m11 are added, and the missing m25 returns through a search
        // request that names its id.
        setup.manager.loadMore(setup.account.uuid, inbox.toImapFolder())

        assertEquals((45 downTo 11).map { "m$it" }, setup.storedMails(inbox.id).keys.toList())
        assertTrue(setup.server.requests.any {
            it.requestUrl!!.encodedPath.endsWith("/search") && it.requestUrl!!.queryParameter("query")!!.contains("\"m25\"")
        })
        // Paging leaves the folder's ETag unchanged.
        assertEquals(etag, inbox.etag)
    }

    @Test
    fun serverErrorsAreTrackedWithTheirCodeAndConnectionErrorsAreNot() {
        // Tracking must be allowed, or no error event is sent.
        setup.component.consentStatusProvider.setTrackingAllowed(true)
        // A 500 answer to the mail sync is tracked once, under category mailsync, with the
        // response code in the label.
        setup.server.mailSync.failure = MockResponse().setResponseCode(500)
        setup.syncAndWait("INBOX")
        setup.awaitUntil("tracking event") { syncEvents().isNotEmpty() }
        val event = syncEvents().single()
        assertEquals("mailsync", event.getString("category"))
        assertEquals("internal_failure", event.getString("action"))
        assertEquals("errtype=ResponseCodeException_500", event.getString("label"))

        // A dropped connection is not tracked, so after a short sleep there is still one event. No
        // sync succeeded in this test, so no ETag was ever stored.
        setup.server.mailSync.failure = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        setup.syncAndWait("INBOX")
        Thread.sleep(300)
        assertEquals(1, syncEvents().size)
        assertNull(inbox.etag)
    }

    /**
     * The tracking events of category mailsync, as the stub server recorded them.
     */
    private fun syncEvents() = setup.server.accounts.trackingEvents.filter { it.optString("category") == "mailsync" }
}
