/*
 * Checks which account id and folder MailListClickExecutor.openItem puts into the mail view's
 * intent, depending on the folder type passed with a click. The test stores an account, a folder
 * of type 9 and a newsletter virtual folder, then clicks one list item under several folder types.
 * open reads each click back: it waits for the started activity, checks the intent's mail id and
 * filters, and returns the (account id, folder) pair. All clicks share one component and one
 * activity, and each intent is consumed before the next click.
 */
package com.meltarix.portal.ui.maillist.viewmodel

import android.app.Activity
import android.content.Intent
import android.os.Looper

import androidx.core.content.IntentCompat

import com.meltarix.portal.android.database.room.entities.FolderEntity
import com.meltarix.portal.android.database.room.entities.VirtualFolderEntity
import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.mail.maillist.data.MailListContentItem
import com.meltarix.portal.model.Folder
import com.meltarix.portal.ui.maildetails.MailViewActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.time.Duration

/**
 * The folder a clicked mail opens in the mail view (getFolderToOpen's rules), seen in the intent
 * that the click starts.
 */
@RunWith(RobolectricTestRunner::class)
class MailListClickExecutorTest {

    private val component = ComponentProvider.getApplicationComponent()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun folderToOpenFollowsTheFolderType() {
        val account = component.preferences.newAccount().apply { email = "a@example.org"; save(component.preferences) }
        val database = component.mailDatabase
        val favoritesId = database.folderDao().insert(folder(account.id, account.uuid, type = 9))
        val newsletterId = database.virtualFolderDao().insert(
            VirtualFolderEntity(0, "nl", account.uuid, account.id, "Newsletters", "q", "newsletter", 0, 0, 0, null, 0)
        )
        // Mail 17 belongs to the stored account and lies in folder 33, which is expected wherever
        // no other rule applies.
        val item = MailListContentItem(
            17, "uid17", account.id, 33, "email", "Sender", "Subject", null, 0, true, false, false
        )

        // Type 0 gives the mail's own folder; this is the one click with a filter, so a non-empty
        // filter extra is checked too.
        assertEquals(Pair(account.id, Folder.ImapFolder(33)), open(item, 0, setOf(MailFilter.UNREAD)))
        // Type 10 opens the account's stored virtual folder, by its inserted id.
        assertEquals(Pair(account.id, Folder.VirtualFolder(newsletterId)), open(item, 10))
        // A smart type the account has no folder for opens the mail's own folder.
        assertEquals(Pair(account.id, Folder.ImapFolder(33)), open(item, 14))
        // Type 9 opens the account's folder of that type (the inserted id), not the mail's folder
        // 33.
        assertEquals(Pair(account.id, Folder.ImapFolder(favoritesId)), open(item, 9))
        // For type -1 the expected pair is fixed, whatever the item's account and folder.
        assertEquals(Pair(-100L, Folder.ImapFolder(-200)), open(item, -1))

        // A copy of the item under account 999, for which nothing was stored.
        val otherAccount = item.let { MailListContentItem(it.id, it.uuid, 999, 33, "email", "", "", null, 0, false, false, false) }
        // Without a matching folder, type 9 gives InvalidFolder, yet the item's account id still
        // goes into the intent.
        assertEquals(Pair(999L, Folder.InvalidFolder as Folder), open(otherAccount, 9))
    }

    private fun open(item: MailListContentItem, folderType: Int, filters: Set<MailFilter> = emptySet()): Pair<Long, Folder> {
        component.mailListClickExecutor.openItem(item, activity, filters, null, folderType)
        val intent = awaitStartedActivity()
        assertEquals(MailViewActivity::class.java.name, intent.component!!.className)
        assertEquals(item.id, intent.getLongExtra("MailViewActivity.ClickedMailId", -1))
        // An empty filter set expects an empty list, so the extra must be present even then.
        assertEquals(filters.map { it.name }, intent.getStringArrayListExtra("MailViewActivity.MailFilter"))
        return Pair(
            intent.getLongExtra("MailViewActivity.AccountId", -1),
            IntentCompat.getParcelableExtra(intent, "MailViewActivity.Folder", Folder::class.java)!!
        )
    }

    /**
     * The intent may be started after background work, so the main looper is advanced in 10 ms
     * steps for up to 10 s.
     */
    private fun awaitStartedActivity(): Intent {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // nextStartedActivity removes the intent it returns, so each call sees only its own
            // click.
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(10)
        }
        fail("no activity started")
        // fail never returns, but this throw lets the function end without returning an Intent.
        throw IllegalStateException()
    }

    /**
     * A folder of the given type for the account; "r" plus the type keeps each type's remote uid
     * distinct.
     */
    private fun folder(accountId: Long, accountUuid: String, type: Int) = FolderEntity(
        0, "r$type", accountUuid, accountId, "Favourites", "Favourites", type, 0, 0, false, 0, 0, 0, false, null, null, 0, 0
    )
}
