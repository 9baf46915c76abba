package com.meltarix.portal.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup

import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.recyclerview.widget.RecyclerView

import com.meltarix.portal.mail.maillist.data.MailListContentItem
import com.meltarix.portal.mail.maillist.view.MailListAdapter
import com.meltarix.portal.mail.maillist.view.MailListFragment
import com.meltarix.portal.ui.main.MainFragment

import de.web.mobile.android.mail.R

import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import java.time.Duration

/**
 * Drives HostActivity in Robolectric: lets the main looper and the app's background threads run,
 * and reads and clicks the drawer and the mail list.
 */
class HostActivityDriver(val controller: ActivityController<HostActivity>) {

    val activity: HostActivity get() = controller.get()

    /** Runs the main looper (frames included) until [condition] holds. */
    fun awaitUntil(what: String, condition: () -> Boolean) {
        // The limit is 20 s of wall time. Each pass runs the main looper for 20 ms, then sleeps 10
        // ms so background threads can post results.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // A throwing condition counts as not met yet, so it may read views or fragments that
            // do not exist yet.
            if (runCatching(condition).getOrDefault(false)) return
            // The time is checked after the condition, so a condition met right at the deadline
            // still passes.
            if (System.currentTimeMillis() > end) fail("Timed out waiting for: $what")
            Thread.sleep(10)
        }
    }

    val mainFragment: MainFragment
        get() = activity.supportFragmentManager.findFragmentByTag(MainFragment.TAG) as MainFragment

    val mailList: MailListFragment?
        get() = mainFragment.childFragmentManager.findFragmentByTag(MainFragment.MAIL_LIST_TAG) as? MailListFragment

    val recycler: RecyclerView get() = mailList!!.binding!!.mailListRecycler

    val items: List<MailListContentItem> get() = (recycler.adapter as MailListAdapter).items

    fun subjects(): List<String> = items.map { it.subject }

    /** Waits until the mail list of [folderId] shows exactly [subjects]. */
    fun awaitList(folderId: Long, subjects: List<String>) =
        awaitUntil("mail list of $folderId showing $subjects (shows ${runCatching { subjects() }.getOrNull()})") {
            // The fragment must also be resumed, not just hold the right items.
            mailList?.folder?.folderId == folderId && mailList!!.isResumed && subjects() == subjects
        }

    fun clickItem(subject: String) {
        // A missing subject gives -1, which finds no holder, so the wait below times out.
        val position = items.indexOfFirst { it.subject == subject }
        // Scroll first: only laid-out rows have a view holder to click.
        recycler.scrollToPosition(position)
        awaitUntil("row of $subject laid out") { recycler.findViewHolderForAdapterPosition(position) != null }
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** The drawer's clickable entries, each as the texts it shows. */
    fun drawerEntries(): List<Pair<List<String>, SemanticsNode>> {
        val root = activity.findViewById<View>(R.id.main_navigation_drawer)!!
        // Merged semantics give each entry the texts of its child nodes as one list. Only
        // clickable nodes are kept.
        return semanticsRoots(root).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
            .filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .map { node -> (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) to node }
    }

    fun drawerTexts(): List<List<String>> = drawerEntries().map { it.first }

    fun clickDrawerEntry(title: String) {
        // Entries are matched by their first text; a count after it is ignored.
        awaitUntil("drawer entry $title") { drawerEntries().any { it.first.firstOrNull() == title } }
        val node = drawerEntries().first { it.first.firstOrNull() == title }.second
        // The entry's click action is invoked directly, because the drawer is Compose and has no
        // View to click.
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /**
     * This walks the view tree below the drawer view to find every Compose root.
     */
    private fun semanticsRoots(view: View): List<RootForTest> = when (view) {
        is RootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { semanticsRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        fun start(): HostActivityDriver = HostActivityDriver(Robolectric.buildActivity(HostActivity::class.java).setup())
    }
}
