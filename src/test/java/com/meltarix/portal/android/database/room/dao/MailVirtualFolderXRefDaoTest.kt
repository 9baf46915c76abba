/*
 * Exercises the DAO for the table that links mails to virtual folders, on an in-memory Room
 * database built per test instance and closed after each test. fill() writes two virtual folders,
 * four mails and five link rows, and most tests start from it. Each test then checks one group of
 * queries: the filtered, newest-first visible-mail flow and its re-emission, the sync-point and
 * synced-state queries, lookups by mail, folder and account, and delete plus replace. One test
 * instead runs a sync through MailSyncTestSetup and reads that setup's own database.
 */
package com.meltarix.portal.android.database.room.dao

import androidx.room.Room
import com.meltarix.portal.android.database.room.MailDatabase
import com.meltarix.portal.android.database.room.entities.AccountEntity
import com.meltarix.portal.android.database.room.entities.MailVirtualFolderXRefEntity
import com.meltarix.portal.android.database.utils.Generator
import com.meltarix.portal.core.restmail.sync.MailSyncTestSetup
import com.meltarix.portal.injection.ComponentProvider
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The xref queries on Generator data, in an in-memory copy of the app's mail database.
 * Virtual folder 1 holds mail 1 (unread, starred, with attachments), mail 2 (read, plain) and the
 * hidden mail 3; virtual folder 2 holds mail 4 and, again, mail 1.
 */
@RunWith(RobolectricTestRunner::class)
class MailVirtualFolderXRefDaoTest {

    private val context = ComponentProvider.getApplicationComponent().applicationContext
    /**
     * allowMainThreadQueries lets the non-suspending DAO calls run directly on the test thread.
     */
    private val database = Room.inMemoryDatabaseBuilder(context, MailDatabase::class.java).allowMainThreadQueries().build()
    private val dao = database.mailVirtualFolderXRefDao()
    /**
     * Passing both true and false for a filter makes that filter let every mail through.
     */
    private val both = listOf(true, false)

    @After
    fun tearDown() = database.close()

    /**
     * One date fills both date and internalDate. The sync tests rely on the defaults of visible
     * (0) and isSynced 1.
     */
    private fun xRef(mailId: Long, folderId: Long, date: Long, hidden: Int = 0, synced: Int = 1) =
        MailVirtualFolderXRefEntity(
            mailId = mailId, virtualFolderLocalId = folderId, accountId = 1, date = date,
            internalDate = date, isHidden = hidden, isSynced = synced
        )

    private fun fill() {
        database.virtualFolderDao().insert(Generator.virtualFolderEntity(id = 1))
        database.virtualFolderDao().insert(Generator.virtualFolderEntity(id = 2, type = "social"))
        database.mailDao().insertList(
            listOf(
                Generator.mailEntity(id = 1, remoteMailUid = "uid1", isUnread = true, isStarred = true, hasAttachments = true),
                Generator.mailEntity(id = 2, remoteMailUid = "uid2", isUnread = false, isStarred = false, hasAttachments = false),
                Generator.mailEntity(id = 3, remoteMailUid = "uid3", isHidden = 1),
                Generator.mailEntity(id = 4, remoteMailUid = "uid4")
            )
        )
        // The link rows differ in ways the sync queries tell apart. In folder 1, mail 3's row is
        // hidden with isSynced 0 at date 100, and mail 2's has isSynced 2 at date 200. Mail 1 is
        // linked to both folders.
        dao.insertOrUpdateList(
            listOf(
                xRef(1, 1, date = 300),
                xRef(2, 1, date = 200, synced = 2),
                xRef(3, 1, date = 100, hidden = 1, synced = 0),
                xRef(4, 2, date = 500),
                xRef(1, 2, date = 300)
            )
        )
    }

    /**
     * Only the first emission of the flow is taken, so this reads the current state without
     * waiting for changes.
     */
    private fun visibleIds(unread: List<Boolean> = both, attachments: List<Boolean> = both, starred: List<Boolean> = both) =
        runBlocking { dao.getVisibleMailsForVirtualFolder(1, unread, attachments, starred).first().map { it.mail.id } }

    @Test
    fun visibleMailsAreFilteredNewestFirstAndUpdateOnInsert() {
        fill()
        // Mail 3 is left out as hidden, and mail 1 (date 300) comes before mail 2 (date 200).
        assertEquals(listOf(1L, 2L), visibleIds())
        assertEquals(listOf(1L), visibleIds(unread = listOf(true)))
        assertEquals(listOf(2L), visibleIds(unread = listOf(false)))
        assertEquals(listOf(1L), visibleIds(attachments = listOf(true)))
        assertEquals(listOf(1L), visibleIds(starred = listOf(true)))
        assertEquals("uid1", runBlocking { dao.getVisibleMailsForVirtualFolder(1, both, both, both).first() }.first().mail.remoteMailUid)

        runBlocking {
            withTimeout(10_000) {
                // This collector skips the flow's first emission, so it only completes on an
                // emission caused by the write below.
                val next = async { dao.getVisibleMailsForVirtualFolder(1, both, both, both).drop(1).first() }
                dao.getVisibleMailsForVirtualFolder(1, both, both, both).first()
                // The sleep gives the async collector time to subscribe before the insert.
                // Otherwise the new row could already be in its first emission, and drop(1) would
                // wait until the timeout.
                Thread.sleep(200)
                database.mailDao().insert(Generator.mailEntity(id = 5, remoteMailUid = "uid5"))
                dao.insertOrUpdateList(listOf(xRef(5, 1, date = 900)))
                // Mail 5, at date 900, is the newest, so it heads the re-emitted list.
                assertEquals(listOf(5L, 1L, 2L), next.await().map { it.mail.id })
            }
        }
    }

    @Test
    fun syncPointCountsAndSyncedIds() = runBlocking {
        fill()
        // The default state set gives 200, mail 2's date, so it counts isSynced 2 and leaves out
        // mail 3's isSynced 0. With states 0 and 1, the oldest date is mail 3's 100. An unknown
        // folder gives null rather than 0.
        assertEquals(200L, dao.getSyncPointDateMillis(1))
        assertEquals(100L, dao.getSyncPointDateMillis(1, setOf(0, 1)))
        assertNull(dao.getSyncPointDateMillis(99))
        // All three rows of folder 1 are counted, mail 3's unsynced one included.
        assertEquals(3, dao.getNumberOfSyncedMails(1))
        assertEquals(0, dao.getNumberOfSyncedMails(99))
        // Mail 3, hidden and with isSynced 0, is not among the synced ids.
        assertEquals(setOf(1L to "uid1", 2L to "uid2"), dao.getSyncedMailIds(1).map { it.id to it.remoteMailUid }.toSet())

        // Only mail 1's row, with internalDate 300, is newer than 250 and becomes unsynced. Mail
        // 2, at 200, stays synced despite the parameter's name.
        dao.updateMailsSyncedStateAfter(1, internalDateBefore = 250, isSynced = false)
        assertEquals(listOf(2L), dao.getSyncedMailIds(1).map { it.id })

        dao.updateIsNewForMailsIn(listOf(1L))
        // The update reaches mail 1's rows in both folders: none of them stays new.
        assertTrue(dao.getXrefsForMail(1).none { it.isNew })
    }

    @Test
    fun lookupsByMailFolderAndAccount() = runBlocking {
        fill()
        assertEquals(setOf(1L, 2L, 3L), dao.getMailIdsForVirtualFolderId(1).toSet())
        // A null folder id matches no rows and gives an empty list.
        assertTrue(dao.getMailIdsForVirtualFolderId(null).isEmpty())
        // Only uids linked to folder 1 come back. uid4 is linked to folder 2 only, and uids with
        // no mail are dropped.
        assertEquals(listOf("uid1"), dao.getExistingMailUidsFor(1, listOf("uid1", "uid4", "unknown")))
        assertTrue(dao.getExistingMailUidsFor(1, emptyList()).isEmpty())
        assertEquals(setOf(1L, 2L), dao.getVirtualFolderForMail(1).map { it.id }.toSet())
        assertEquals(listOf(2L), dao.getVirtualFolderForMail(4).map { it.id })
        // Mails 1 and 2 share folder 1, so the size check shows each folder id comes back once.
        assertEquals(setOf(1L, 2L), dao.getVirtualFolderIdsForMailIds(listOf(1L, 2L, 4L)).toSet())
        assertEquals(2, dao.getVirtualFolderIdsForMailIds(listOf(1L, 2L, 4L)).size)

        // The uuid lookup finds nothing until an account row with id 1 and that uuid exists. After
        // that, all five rows, whose accountId is 1, match.
        assertTrue(dao.getXrefsForAccount("accountUuid").isEmpty())
        database.accountDao().insertOrReplace(AccountEntity(1, "accountUuid"))
        assertEquals(5, dao.getXrefsForAccount("accountUuid").size)
    }

    @Test
    fun xrefsOfASignedInAccountAfterASync() {
        // Runs a folder-list sync and an INBOX sync with one message tagged for the newsletter
        // virtual folder. It expects exactly one link row for the account, pointing at that
        // folder's local id.
        val setup = MailSyncTestSetup()
        setup.mailbox.addFolder("INBOX", "Inbox", "INBOX")
        setup.mailbox.addVirtualFolder("newsletter", "Newsletter", "newsletter")
        setup.mailbox.addMessage(setup.message(1, virtualFolderUid = "newsletter"))
        setup.syncFolderList()
        setup.syncAndWait("INBOX")
        val xrefs = runBlocking { setup.component.mailDatabase.mailVirtualFolderXRefDao().getXrefsForAccount(setup.account.uuid) }
        assertEquals(listOf(setup.virtualFolderEntity("newsletter").id), xrefs.map { it.virtualFolderLocalId })
        setup.close()
    }

    @Test
    fun deleteAndReplace() {
        fill()
        // Deleting by mail id removes the mail's rows in every folder, so mail 1's link to folder
        // 2 goes too.
        dao.deleteByMailIds(setOf(1L, 3L))
        assertEquals(listOf(2L), dao.getMailIdsForVirtualFolderId(1))
        assertEquals(listOf(4L), dao.getMailIdsForVirtualFolderId(2))

        // Writing the same mail and folder twice keeps one row. The second write replaces both the
        // date and isNew.
        dao.insertOrUpdateList(listOf(xRef(2, 1, date = 200).copy(isNew = true)))
        dao.insertOrUpdateList(listOf(xRef(2, 1, date = 700)))
        val rows = dao.getXrefsForMail(2)
        assertEquals(1, rows.size)
        assertEquals(700L, rows.single().date)
        assertEquals(false, rows.single().isNew)
    }
}
