/*
 * Calls the application's messageNotificationBuilder directly with hand-built mails and accounts,
 * and checks its decisions and the notifications it produces. The account helper first sets the
 * oneInbox feature in featureManager, then saves an account whose One Inbox flags match it, so
 * getFolderToOpen sees the feature and the account agree. Notifications are read back either from
 * Robolectric's shadow NotificationManager or from the Notification object the builder returns.
 */
package com.meltarix.portal.notifications.message

import android.app.NotificationManager

import androidx.core.app.NotificationCompat

import com.meltarix.portal.account.Account
import com.meltarix.portal.android.database.room.entities.MailVirtualFolderXRefEntity
import com.meltarix.portal.android.database.room.entities.VirtualFolderEntity
import com.meltarix.portal.android.mail.types.FolderTypes
import com.meltarix.portal.cocosconfig.ConfigUpdater
import com.meltarix.portal.database.orm.ExtendedMail
import com.meltarix.portal.database.orm.NotificationMail
import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.model.Folder

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * MessageNotificationBuilder's rules: encryption markers, the folder a notification opens and the
 * sender shown in the summary.
 */
@RunWith(RobolectricTestRunner::class)
class MessageNotificationBuilderRulesTest {

    private val component = ComponentProvider.getApplicationComponent()
    private val context = component.applicationContext
    private val builder = component.messageNotificationBuilder

    /**
     * The feature config and the account flags come from the same boolean, so they agree in every
     * test.
     */
    private fun account(oneInbox: Boolean): Account {
        val json = """{"oneInbox": $oneInbox}"""
        component.featureManager.setFeatureConfig(json, ConfigUpdater.parse(json))
        return component.preferences.newAccount().apply {
            email = "me@example.org"
            isOneInboxActive = oneInbox
            isOneInboxChosen = oneInbox
            save(component.preferences)
        }
    }

    /**
     * Tests vary only id, folderId, folderType and from, and the remaining constructor arguments
     * stay fixed. from is passed in two argument positions.
     */
    private fun mail(id: Long, folderId: Long, folderType: Int, from: String? = "Anna <anna@example.org>", subject: String? = "Hi") =
        ExtendedMail(
            id, subject, from, 1000L, from, "preview", null, folderId, folderType, 1L, false, null, null
        )

    @Test
    fun encryptedMailsAreThoseWithAPgpMarker() {
        // A lower-case pgp part marks a mail as encrypted, whether at the start or in the middle.
        // Upper-case PGP/MIME and smime do not count, and null is not encrypted.
        assertTrue(builder.isEncryptedMail("pgp/inline"))
        assertTrue(builder.isEncryptedMail("multipart/pgp/mime"))
        assertFalse(builder.isEncryptedMail(null))
        assertFalse(builder.isEncryptedMail("PGP/MIME"))
        assertFalse(builder.isEncryptedMail("smime"))
    }

    @Test
    fun withoutOneInboxTheMailsOwnFolderOpens() {
        val account = account(oneInbox = false)
        // With One Inbox off, an inbox mail opens its own folder id, 12, as an IMAP folder.
        val folder = builder.getFolderToOpen(mail(5, 12, FolderTypes.FOLDER_TYPE_INBOX), account)
        assertTrue(folder is Folder.ImapFolder)
        assertEquals(12L, folder.folderId)
    }

    @Test
    fun withOneInboxTheMailsFirstVirtualFolderOpens() {
        val account = account(oneInbox = true)
        val database = component.mailDatabase
        // Creates a newsletter smart folder for this account. The id the DAO returns is the one
        // getFolderToOpen is expected to yield.
        val virtualFolderId = database.virtualFolderDao().insert(
            VirtualFolderEntity(0, "vf-1", account.uuid, account.id, "Newsletter", "q", "newsletter", 0, 0, 0, null, 0)
        )
        // Links mail 5 to that smart folder, while mail 6 gets no link.
        database.mailVirtualFolderXRefDao().insertOrUpdateList(
            listOf(MailVirtualFolderXRefEntity(mailId = 5, virtualFolderLocalId = virtualFolderId))
        )

        val linked = builder.getFolderToOpen(mail(5, 12, FolderTypes.FOLDER_TYPE_INBOX), account)
        assertTrue(linked is Folder.VirtualFolder)
        assertEquals(virtualFolderId, linked.folderId)

        // a mail without a virtual folder opens its folder id as a virtual folder
        val unlinked = builder.getFolderToOpen(mail(6, 12, FolderTypes.FOLDER_TYPE_INBOX), account)
        assertTrue(unlinked is Folder.VirtualFolder)
        assertEquals(12L, unlinked.folderId)

        // the default folder type keeps its own folder
        val own = builder.getFolderToOpen(mail(5, 13, FolderTypes.FOLDER_TYPE_DEFAULT), account)
        assertTrue(own is Folder.ImapFolder)
        assertEquals(13L, own.folderId)
    }

    @Test
    fun aMailWithAnEmptySenderGetsItsNotificationWithThePlaceholder() {
        // The sender is an empty string, not null, and the title still falls back to the
        // placeholder.
        builder.generateBigTextNotification(account(oneInbox = false), null, mail(5, 12, FolderTypes.FOLDER_TYPE_INBOX, from = ""))

        // single() also asserts that exactly one notification was posted.
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(
            context.getString(de.web.mobile.android.mail.R.string.general_no_sender),
            NotificationCompat.getContentTitle(notification).toString()
        )
    }

    @Test
    fun summaryLinesFallBackFromNameToAddressToPlaceholders() {
        val account = account(oneInbox = false)
        // The three mails cover a named sender, a bare address with an empty subject, and a null
        // sender.
        val mails = listOf(
            NotificationMail(1, "Hello", "Anna <anna@example.org>", null),
            NotificationMail(2, "", "bob@example.org", null),
            NotificationMail(3, "Lost", null, null)
        )
        // Builds the base notification for three mails first. createInboxNotification adds the
        // lines, title and people to it and returns the notification inspected below.
        val notification = builder.createInboxNotification(
            context, account, mails, component.baseNotificationBuilder.buildBaseNotification(context, account, 3, true)
        )

        // Each line is the sender, then the subject. The sender is the display name when there is
        // one, otherwise the address, otherwise the no-sender text. An empty subject becomes the
        // no-subject text.
        val lines = NotificationCompat.getExtras(notification)!!
            .getCharSequenceArray(NotificationCompat.EXTRA_TEXT_LINES)!!.map { it.toString() }
        assertEquals(
            listOf(
                "Anna - Hello",
                "bob@example.org - " + context.getString(de.web.mobile.android.mail.R.string.general_no_subject),
                context.getString(de.web.mobile.android.mail.R.string.general_no_sender) + " - Lost"
            ),
            lines
        )
        // Three mails give the title "3 new messages".
        assertEquals("3 new messages", NotificationCompat.getContentTitle(notification).toString())
        // Only senders with an address become people, as mailto URIs, and the null sender is
        // skipped.
        assertEquals(
            listOf("mailto:anna@example.org", "mailto:bob@example.org"),
            NotificationCompat.getPeople(notification).map { it.uri }
        )
    }
}
