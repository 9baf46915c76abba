package com.meltarix.portal.ui.maildetails

import androidx.lifecycle.LiveData
import com.meltarix.portal.android.database.utils.Generator
import com.meltarix.portal.core.restmail.sync.MailSyncTestSetup
import com.meltarix.portal.model.Folder
import com.meltarix.portal.util.OpenedFrom
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The inbox ad mail, through the view model that MailViewActivity creates.
 */
@RunWith(RobolectricTestRunner::class)
class MailViewAttachmentsPgpSmartHeaderTest {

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
        val intent = MailViewActivity.createIntent(
            setup.component.applicationContext, setup.account.id, mailId, Folder.ImapFolder(inboxId), OpenedFrom.UNKNOWN
        )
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
    fun inboxAdMailIsShownFromItsStoredAdOrFallsBackWhenTheAdIsMissing() {
        syncInbox()
        val mailDao = setup.component.mailDatabase.mailDao()
        fun insertAdMail(uuid: String) = mailDao.insert(
            Generator.adEntity(
                id = 0, remoteMailUid = uuid, accountId = setup.account.id, accountUid = setup.account.uuid,
                folderId = inboxId
            )
        )
        val storedAd = insertAdMail("ad-1")
        val missingAd = insertAdMail("ad-2")
        setup.component.inboxAdDao.insertOrReplace(listOf(Generator.inboxAdData("ad-1", setup.account.uuid)))

        val viewModel = openMailView(storedAd)
        val ad = awaitValue("inbox ad", viewModel.getInboxAdLiveData())
        assertEquals("ad-1", ad.adUuid)
        assertEquals("subject", ad.subject)
        assertTrue(viewModel.isInboxAd)

        val fallback = openMailView(missingAd)
        val body = awaitValue("fallback body", fallback.getMailBodyItem()) { it.bodyDownloaded == 4 }
        assertNull(body.content)
        assertNull(fallback.getInboxAdLiveData().value)
    }
}
