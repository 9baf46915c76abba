package com.meltarix.portal.ui.maildetails

import android.content.Intent
import androidx.lifecycle.LiveData
import com.meltarix.portal.android.database.utils.Generator
import com.meltarix.portal.core.restmail.sync.MailSyncTestSetup
import com.meltarix.portal.model.Folder
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * An inbox ad mail whose ad is gone, through the view model that MailViewActivity creates.
 */
@RunWith(RobolectricTestRunner::class)
class MailViewInboxAdFallbackTest {

    private lateinit var setup: MailSyncTestSetup

    @Before
    fun setUp() {
        setup = MailSyncTestSetup()
        setup.mailbox.addFolder("INBOX", "Inbox", "INBOX")
    }

    @After
    fun tearDown() = setup.close()

    private fun syncInbox() {
        setup.syncFolderList()
        setup.syncAndWait("INBOX")
    }

    private val inboxId: Long get() = setup.folderEntity("INBOX").id

    private fun openMailView(mailId: Long): MailViewFragmentViewModel {
        val intent = Intent(setup.component.applicationContext, MailViewActivity::class.java)
            .putExtra(MailViewActivity.EXTRA_CLICKED_MAIL_ID, mailId)
            .putExtra(MailViewActivity.EXTRA_ACCOUNT_ID, setup.account.id)
            .putExtra(MailViewActivity.EXTRA_FOLDER, Folder.ImapFolder(inboxId) as Folder)
        val activity = Robolectric.buildActivity(MailViewActivity::class.java, intent).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentByTag(MailViewFragment.TAG) as MailViewFragment
        return fragment.viewModel
    }

    private fun <T> awaitValue(what: String, liveData: LiveData<T>, condition: (T) -> Boolean = { true }): T {
        val end = System.currentTimeMillis() + 15_000
        while (liveData.value?.let(condition) != true) {
            ShadowLooper.idleMainLooper()
            if (System.currentTimeMillis() > end) fail("Timed out waiting for: $what")
            Thread.sleep(10)
        }
        return liveData.value!!
    }

    @Test
    fun inboxAdMailFallsBackToAnEmptyBodyWhenItsAdIsMissing() {
        syncInbox()
        val missingAd = setup.component.mailDatabase.mailDao().insert(
            Generator.adEntity(
                id = 0, remoteMailUid = "ad-2", accountId = setup.account.id, accountUid = setup.account.uuid,
                folderId = inboxId
            )
        )

        val fallback = openMailView(missingAd)
        val body = awaitValue("fallback body", fallback.getMailBodyItem()) { it.bodyDownloaded == 4 }
        assertNull(body.content)
        assertNull(fallback.getInboxAdLiveData().value)
    }
}
