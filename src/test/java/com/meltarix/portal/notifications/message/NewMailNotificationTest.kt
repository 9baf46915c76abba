/*
 * Runs a real sync against the stub mailbox from MailSyncTestSetup, checks the new-mail
 * notifications it posts, and then fires their content and action intents. setUp creates the
 * setup, adds an INBOX folder and one message from Anna, and syncs the folder list. Each test then
 * syncs INBOX and waits with awaitUntil, because notifications appear asynchronously. Actions run
 * by starting MessageNotificationIntentHandlingService with the intent saved in the action's
 * PendingIntent. The tests then wait for the change on the server, check the database and wait for
 * the notification to disappear. tearDown closes the setup after each test.
 */
package com.meltarix.portal.notifications.message

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.meltarix.portal.core.restmail.sync.MailSyncTestSetup
import com.meltarix.portal.model.Folder
import com.meltarix.portal.service.MessageNotificationIntentHandlingService
import com.meltarix.portal.ui.HostActivity
import com.meltarix.portal.ui.HostActivityDriver
import com.meltarix.portal.ui.maildetails.MailViewActivity

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import de.web.mobile.android.mail.R

/**
 * New-mail notifications as a sync against the stub server posts them, and their actions.
 */
@RunWith(RobolectricTestRunner::class)
class NewMailNotificationTest {

    private lateinit var setup: MailSyncTestSetup
    private lateinit var context: Context
    /**
     * These are getters rather than stored values, so each read sees the notifications posted up
     * to that moment.
     */
    private val notificationManager: NotificationManager get() = context.getSystemService(NotificationManager::class.java)!!
    private val notifications: List<Notification> get() = shadowOf(notificationManager).allNotifications

    @Before
    fun setUp() {
        setup = MailSyncTestSetup()
        context = setup.component.applicationContext
        setup.mailbox.addFolder("INBOX", "Inbox", "INBOX")
        setup.mailbox.addMessage(setup.message(1).apply { from = "Anna Example <anna@example.org>"; subject = "Lunch" })
        setup.syncFolderList()
    }

    @After
    fun tearDown() = setup.close()

    /**
     * Looks up a stored mail in the local INBOX folder by its server message id. getValue throws
     * if the mail is missing.
     */
    private fun storedMail(messageId: String) =
        setup.storedMails(setup.folderEntity("INBOX").id).getValue(messageId)

    @Test
    fun oneNewMailGetsABigTextNotificationAndSeveralGetASummary() {
        setup.syncAndWait("INBOX")
        // One new mail gives exactly one notification and no summary.
        setup.awaitUntil("notification") { notifications.size == 1 }

        val single = notifications.single()
        val mail = storedMail("m1")
        val extras = NotificationCompat.getExtras(single)!!
        // The title is the sender's display name without the address, and the text is the subject.
        assertEquals("Anna Example", NotificationCompat.getContentTitle(single).toString())
        assertEquals("Lunch", NotificationCompat.getContentText(single).toString())
        // The big text is the subject, a newline, then the stored preview. Both sides are trimmed
        // at the end because the preview may be null.
        assertEquals(
            ("Lunch\n" + mail.preview.orEmpty()).trimEnd(),
            extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString().trimEnd()
        )
        // The actions come in this order: reply, mark read, delete.
        assertEquals(
            listOf(R.string.reply_action, R.string.message_list_mark_read_action, R.string.delete_action).map { context.getString(it) },
            (0 until NotificationCompat.getActionCount(single)).map { NotificationCompat.getAction(single, it)!!.title.toString() }
        )
        assertNotNull(single.getLargeIcon())
        // Tapping the notification opens MailViewActivity with the mail's id and its IMAP folder.
        val open = shadowOf(single.contentIntent).savedIntent
        assertEquals(MailViewActivity::class.java.name, open.component!!.className)
        assertEquals(mail.id, open.getLongExtra("MailViewActivity.ClickedMailId", -1))
        assertEquals(Folder.ImapFolder(mail.folderId), open.getParcelableExtra<Folder>("MailViewActivity.Folder"))

        setup.mailbox.addMessage(setup.message(2).apply { subject = "Tickets" })
        setup.syncAndWait("INBOX")
        // Waits for the group summary that a second new mail brings.
        setup.awaitUntil("summary") { notifications.any { NotificationCompat.isGroupSummary(it) } }

        val summary = notifications.single { NotificationCompat.isGroupSummary(it) }
        assertEquals(context.resources.getQuantityString(R.plurals.notification_new_messages, 2, 2),
            NotificationCompat.getContentTitle(summary).toString())
        // Lines are newest first, so the second mail's line comes before Anna's.
        assertEquals(
            listOf("Sender - Tickets", "Anna Example - Lunch"),
            NotificationCompat.getExtras(summary)!!.getCharSequenceArray(NotificationCompat.EXTRA_TEXT_LINES)!!.map { it.toString() }
        )
        val openList = shadowOf(summary.contentIntent).savedIntent
        assertEquals(HostActivity::class.java.name, openList.component!!.className)
        // The summary opens HostActivity with ImapFolder(-1), and the list it shows ends up on
        // ImapFolder(-200).
        assertEquals(Folder.ImapFolder(-1), openList.getParcelableExtra<Folder>("MailListFragment.Folder"))
        // Three notifications in all: one per mail plus the summary.
        assertEquals(3, notifications.size)
        // A tap opens the unified inbox with the new mails.
        val driver = HostActivityDriver(Robolectric.buildActivity(HostActivity::class.java, openList).setup())
        // Launches the summary's saved intent in a fully set-up activity and waits until the list
        // has switched to folder -200 and shows both subjects, newest first.
        driver.awaitUntil("unified inbox") { driver.mailList!!.folder == Folder.ImapFolder(-200) && driver.subjects() == listOf("Tickets", "Lunch") }
    }

    @Test
    fun encryptedMailShowsTheEncryptedPreview() {
        // The pgp type is set on the server copy before the sync, so the mail arrives already
        // marked as encrypted.
        setup.mailbox.message("m1")!!.pgpType = "pgp/mime"
        setup.syncAndWait("INBOX")
        setup.awaitUntil("notification") { notifications.size == 1 }

        val bigText = NotificationCompat.getExtras(notifications.single())!!.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString()
        // The preview is replaced by the encrypted-preview string, and the subject stays on the
        // first line.
        assertEquals("Lunch\n" + context.getString(R.string.encrypted_message_preview), bigText)
    }

    /**
     * Finds the single notification's action by its title, checks that it targets the handling
     * service, and runs one start command of that service with the saved intent.
     */
    private fun runAction(title: Int) {
        val notification = notifications.single()
        val action = (0 until NotificationCompat.getActionCount(notification))
            .map { NotificationCompat.getAction(notification, it)!! }
            .single { it.title.toString() == context.getString(title) }
        val intent: Intent = shadowOf(action.actionIntent).savedIntent
        assertEquals(MessageNotificationIntentHandlingService::class.java.name, intent.component!!.className)
        // Robolectric calls the service's onStartCommand directly on the test thread. The effects
        // on the server still appear later, so callers wait for them.
        Robolectric.buildService(MessageNotificationIntentHandlingService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun markReadActionChangesTheMailHereAndOnTheServerAndRemovesTheNotification() {
        setup.syncAndWait("INBOX")
        setup.awaitUntil("notification") { notifications.size == 1 }

        runAction(R.string.message_list_mark_read_action)

        // Waits until the server copy is read before checking the local row.
        setup.awaitUntil("read on the server") { setup.mailbox.message("m1")!!.read }
        assertTrue(!storedMail("m1").unread)
        setup.awaitUntil("notification removed") { notifications.isEmpty() }
    }

    @Test
    fun deleteActionDeletesTheMailHereAndOnTheServerAndRemovesTheNotification() {
        setup.syncAndWait("INBOX")
        setup.awaitUntil("notification") { notifications.size == 1 }
        val mailId = storedMail("m1").id

        runAction(R.string.delete_action)

        setup.awaitUntil("deleted on the server") { setup.mailbox.message("m1") == null }
        // The local row is gone once the server has deleted the message.
        assertNull(setup.component.mailDatabase.mailDao().getMailBlocking(mailId))
        setup.awaitUntil("notification removed") { notifications.isEmpty() }
    }

    @Test
    fun dozeAndExpeditedWorkerNotifications() {
        // Called directly rather than through a sync, so the doze notification is the only one
        // posted.
        setup.component.messageNotificationBuilder.showDozeNotification(context, setup.account)
        val doze = notifications.single()
        assertEquals(context.getString(R.string.notification_doze_title), NotificationCompat.getContentTitle(doze).toString())
        assertEquals(context.getString(R.string.notification_doze_content_text), NotificationCompat.getContentText(doze).toString())
        // The group key is the package name, then .notificationGroup, then the account number.
        assertEquals(context.packageName + ".notificationGroup" + setup.account.accountNumber, NotificationCompat.getGroup(doze))
        val open = shadowOf(doze.contentIntent).savedIntent
        assertEquals(HostActivity::class.java.name, open.component!!.className)
        // Tapping it opens HostActivity with the open-mail-list action.
        assertEquals(MessageNotificationIntentHandlingService.getPendingIntentActionOpenMailList(context), open.action)

        // The worker notification is returned rather than read from the manager. Its channel,
        // misc_channel, must exist afterwards.
        val worker = setup.component.expeditedWorkerHelper.getExpeditedWorkerNotification("Syncing")
        assertEquals("misc_channel", NotificationCompat.getChannelId(worker))
        assertNotNull(notificationManager.getNotificationChannel("misc_channel"))
        assertEquals("Syncing", NotificationCompat.getContentTitle(worker).toString())
        assertTrue(worker.flags and Notification.FLAG_ONGOING_EVENT != 0)
    }
}
