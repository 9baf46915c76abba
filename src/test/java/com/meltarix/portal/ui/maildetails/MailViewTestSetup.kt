package com.meltarix.portal.ui.maildetails

import android.content.Intent
import android.view.View
import com.meltarix.portal.android.database.room.entities.MailEntity
import com.meltarix.portal.core.restmail.sync.MailSyncTestSetup
import com.meltarix.portal.model.Folder
import com.meltarix.portal.stubs.MailBackend
import com.meltarix.portal.util.OpenedFrom
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * An account with an inbox, spam, trash, archive and sent folder on the stub server; mails are
 * synced into the app as the app syncs them and opened in [MailViewActivity].
 */
class MailViewTestSetup {

    val sync = MailSyncTestSetup()
    /**
     * Both delegate to the sync setup, so they always give its current component and mailbox.
     */
    val component get() = sync.component
    val mailbox get() = sync.mailbox

    init {
        // All five folders exist on the server before the first folder list sync.
        mailbox.addFolder("INBOX", "Inbox", "INBOX")
        mailbox.addFolder("SPAM", "Spam", "SPAM")
        mailbox.addFolder("TRASH", "Trash", "TRASH")
        mailbox.addFolder("ARCHIVE", "Archive", "ARCHIVE")
        mailbox.addFolder("SENT", "Sent", "SENT")
    }

    /** Adds the message to the server's folder (the inbox by default) and syncs it; the stored mail. */
    fun storeMail(index: Int, folderUid: String = "INBOX", configure: MailBackend.StubMessage.() -> Unit = {}): MailEntity {
        mailbox.addMessage(sync.message(index, folderUid).apply(configure))
        // The folder list is synced before the folder, so a folder first used by this mail has a
        // row to sync into.
        sync.syncFolderList()
        sync.syncAndWait(folderUid)
        // Relies on the server id of index n being "m" followed by n.
        return mail("m$index")!!
    }

    fun folderId(uid: String): Long = sync.folderEntity(uid).id

    /** The stored mail with this server id, wherever it lies. */
    fun mail(messageId: String): MailEntity? =
        component.mailDatabase.mailDao().getMailByRemoteUid(sync.account.uuid, "../../mail/$messageId")

    fun open(mail: MailEntity): ActivityController<MailViewActivity> {
        // The extra keys are plain strings, so renaming them in MailViewActivity breaks this
        // silently.
        val intent = Intent(component.applicationContext, MailViewActivity::class.java)
            .putExtra("MailViewActivity.ClickedMailId", mail.id)
            .putExtra("MailViewActivity.AccountId", mail.accountId)
            .putExtra("MailViewActivity.Folder", Folder.ImapFolder(mail.folderId))
            .putExtra("MailViewActivity.SECTION_OF_ORIGIN", OpenedFrom.MAIL_LIST.value)
        // setup() takes the activity through create, start and resume before returning.
        return Robolectric.buildActivity(MailViewActivity::class.java, intent).setup()
    }

    fun fragment(activity: MailViewActivity): MailViewFragment =
        activity.supportFragmentManager.findFragmentByTag(MailViewFragment.TAG) as MailViewFragment

    fun <T : View> view(activity: MailViewActivity, id: Int): T = activity.findViewById<T>(id)!!

    /** Runs the main looper until [condition] holds (work runs on background threads too). */
    fun await(what: String, condition: () -> Boolean) {
        // A 15-second bound; a condition never met fails the test naming what was awaited.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            // Idled before each check, so main-thread results of background work are delivered
            // first.
            ShadowLooper.idleMainLooper()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("Timed out waiting for: $what")
            // Sleeps between checks to give background threads time to progress.
            Thread.sleep(20)
        }
    }

    fun close() = sync.close()
}
