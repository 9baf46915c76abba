/*
 * Syncs the newsletter virtual folder through MailSyncTestSetup's manager against its mailbox and
 * checks where the mails end up. setUp builds five plain inbox mails, five Newsletters mails in
 * the virtual folder and two inbox mails also in it, then syncs the folder list. syncAndWait
 * starts a virtual-folder sync and waits until its lastRefreshed moves. linkedMailIds reads the
 * link table to see which remote mails the virtual folder holds. The tests then follow server
 * changes, inbox syncs, a server error and loadMore.
 */
package com.meltarix.portal.android.mail.mailsync.sync

import com.meltarix.portal.core.restmail.sync.MailSyncTestSetup

import kotlinx.coroutines.runBlocking

import okhttp3.mockwebserver.MockResponse

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The sync of a virtual (smart) folder through the app's entry point against the stub server: its
 * mails go into their real folders and are linked to the virtual folder.
 */
@RunWith(RobolectricTestRunner::class)
class SmartFolderSyncTest {

    private lateinit var setup: MailSyncTestSetup

    @Before
    fun setUp() {
        setup = MailSyncTestSetup()
        setup.mailbox.addFolder("INBOX", "Inbox", "INBOX")
        setup.mailbox.addFolder("Newsletters")
        setup.mailbox.addVirtualFolder("newsletter", "Newsletter", "newsletter")
        (1..5).forEach { setup.mailbox.addMessage(setup.message(it)) }
        (6..10).forEach { setup.mailbox.addMessage(setup.message(it, "Newsletters", "newsletter")) }
        (11..12).forEach { setup.mailbox.addMessage(setup.message(it, "INBOX", "newsletter")) }
        setup.syncFolderList()
    }

    @After
    fun tearDown() = setup.close()

    private fun syncAndWait() {
        // Reading lastRefreshed before starting lets the wait see this sync's end, not an earlier
        // one.
        val before = setup.virtualFolderEntity("newsletter")
        setup.manager.sync(setup.account.uuid, before.toVirtualFolder())
        setup.awaitUntil("smart folder sync") {
            setup.virtualFolderEntity("newsletter").lastRefreshed > before.lastRefreshed
        }
    }

    private fun linkedMailIds(): Set<String> {
        val virtualFolder = setup.virtualFolderEntity("newsletter")
        val mailDao = setup.component.mailDatabase.mailDao()
        val ids = setup.component.mailDatabase.mailVirtualFolderXRefDao().getMailIdsForVirtualFolderId(virtualFolder.id)
        // Remote uids are cut after their last slash, so only ids such as m6 are compared.
        return mailDao.getMailsByIds(ids).map { it.remoteMailUid.substringAfterLast('/') }.toSet()
    }

    @Test
    fun smartFolderSyncInsertsMailsIntoTheirFoldersLinksThemAndFollowsServerChanges() {
        syncAndWait()

        val inbox = setup.folderEntity("INBOX")
        val newsletters = setup.folderEntity("Newsletters")
        // Only the two virtual-folder mails land in the inbox, newest first. The plain inbox mails
        // m1 to m5 are not stored by this sync.
        assertEquals(listOf("m12", "m11"), setup.storedMails(inbox.id).keys.toList())
        assertEquals((10 downTo 6).map { "m$it" }, setup.storedMails(newsletters.id).keys.toList())
        assertEquals(((6..12).map { "m$it" }).toSet(), linkedMailIds())
        val etag = setup.virtualFolderEntity("newsletter").etag
        assertNotNull(etag)
        // The hidden total counts all seven linked mails, m6 to m12.
        assertEquals(7, setup.virtualFolderEntity("newsletter").hiddenTotalCount)

        setup.mailbox.addMessage(setup.message(13, "Newsletters", "newsletter"))
        setup.mailbox.message("m11")!!.flagged = true
        // m6 leaves the virtual folder on the server. Below, it loses its link and also drops out
        // of the stored Newsletters mails.
        setup.mailbox.message("m6")!!.virtualFolderUids.clear()
        syncAndWait()

        assertEquals(((7..13).map { "m$it" }).toSet(), linkedMailIds())
        assertEquals(listOf("m13", "m10", "m9", "m8", "m7"), setup.storedMails(newsletters.id).keys.toList())
        assertEquals(listOf("m12", "m11"), setup.storedMails(inbox.id).keys.toList())
        // The flag set on the server reaches the stored inbox copy through the virtual-folder
        // sync.
        assertTrue(setup.storedMails(inbox.id).getValue("m11").starred)
        // The server change yields a new etag for the virtual folder.
        assertNotEquals(etag, setup.virtualFolderEntity("newsletter").etag)
    }

    @Test
    fun aSmartFolderOpenedAfterTheInboxSyncShowsItsNewestMails() {
        setup.mailbox.addMessage(setup.message(13, "Newsletters", "newsletter"))
        // The inbox sync runs first, and the virtual-folder sync after it must still bring in m13
        // from the Newsletters folder.
        setup.syncAndWait("INBOX")

        syncAndWait()

        assertTrue("m13" in linkedMailIds())
    }

    @Test
    fun aMailThatLeftTheSmartFolderIsUnlinkedByTheSyncOfItsFolder() {
        syncAndWait()
        setup.syncAndWait("INBOX")
        // m11 leaves the virtual folder and is starred on the server.
        setup.mailbox.message("m11")!!.apply { virtualFolderUids.clear(); flagged = true }

        setup.syncAndWait("INBOX")

        assertTrue(setup.storedMails(setup.folderEntity("INBOX").id).getValue("m11").starred)
        // The inbox sync alone unlinks m11 and updates its star, while m6 to m10 and m12 stay
        // linked.
        assertEquals(((6..10) + 12).map { "m$it" }.toSet(), linkedMailIds())
    }

    @Test
    fun aServerErrorIsTrackedAndTheNextRefreshAndLoadMoreWork() = runBlocking {
        // Tracking is allowed, so the failed sync is expected to send a tracking event.
        setup.component.consentStatusProvider.setTrackingAllowed(true)
        (20..45).forEach { setup.mailbox.addMessage(setup.message(it, "Newsletters", "newsletter")) }
        syncAndWait()
        setup.server.mailSync.failure = MockResponse().setResponseCode(500)
        setup.manager.sync(setup.account.uuid, setup.virtualFolderEntity("newsletter").toVirtualFolder())
        setup.awaitUntil("tracking event") { syncEvents().isNotEmpty() }
        // The label names the exception type and the HTTP status.
        assertEquals("errtype=ResponseCodeException_500", syncEvents().single().getString("label"))

        // Once the failure is cleared, the refresh and loadMore that follow succeed.
        setup.server.mailSync.failure = null
        setup.mailbox.addMessage(setup.message(46, "Newsletters", "newsletter"))
        syncAndWait()
        setup.manager.loadMore(setup.account.uuid, setup.virtualFolderEntity("newsletter").toVirtualFolder())

        assertEquals(((6..12) + (20..46)).map { "m$it" }.toSet(), linkedMailIds())
        // Still a single event, so the successful syncs add no mailsync event.
        assertEquals(1, syncEvents().size)
    }

    private fun syncEvents() = setup.server.accounts.trackingEvents.filter { it.optString("category") == "mailsync" }

    @Test
    fun calculateMissingMailsComparesFromTheNewestLocalMailOn() {
        val remote = listOf("a", "b", "c", "d")
        // When the first local uid is in the remote list, only remote uids from its position on
        // are compared: c is at index 2, so of c and d only d is missing, and e is ignored. When
        // the first local uid, here x, is absent, the whole remote list is compared, giving a and
        // d. An empty list on either side gives nothing.
        assertEquals(listOf("d"), SmartFolderSync.calculateMissingMails(listOf("c", "e"), remote))
        assertEquals(listOf("a", "d"), SmartFolderSync.calculateMissingMails(listOf("x", "b", "c"), remote))
        assertEquals(emptyList<String>(), SmartFolderSync.calculateMissingMails(emptyList(), remote))
        assertEquals(emptyList<String>(), SmartFolderSync.calculateMissingMails(listOf("a"), emptyList()))
    }
}
