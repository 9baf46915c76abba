/*
 * Drives the main screen end to end under Robolectric. HostActivity starts against a stub server,
 * and each test fills that server with mailboxes, ads, feature config and permission play-out
 * settings before or during the run. A MailSyncTestSetup is made fresh per test and closed after
 * it; it holds the server, the account, the component and the database. Tests act through a
 * HostActivityDriver by clicking drawer entries, list items and filter switches, and they poll
 * with awaitUntil because sync and tracking run asynchronously. Assertions read drawer texts, the
 * list's folder and subjects, started intents, database rows and the tracking events the server
 * received.
 */
package com.meltarix.portal.ui

import android.content.Intent
import android.view.View

import androidx.compose.runtime.State
import androidx.core.content.IntentCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.core.app.ApplicationProvider

import com.meltarix.portal.cocosconfig.network.FeaturesJson
import com.meltarix.portal.core.restmail.sync.MailSyncTestSetup
import com.meltarix.portal.mail.maillist.data.MailListInboxAdItem
import com.meltarix.portal.model.Folder
import com.meltarix.portal.model.MessageType
import com.meltarix.portal.navigationDrawer.ui.NavigationDrawerParams
import com.meltarix.portal.smartinbox.SmartHeaderType
import com.meltarix.portal.smartinbox.ui.ActionableSmartInboxHeaderFragment
import com.meltarix.portal.mail.maillist.view.MailListFragment
import com.meltarix.portal.ui.maildetails.MailViewActivity
import com.meltarix.portal.ui.main.MainFragment
import com.meltarix.portal.ui.permissionPlayOut.PermissionPlayOutDialogFragment
import com.meltarix.portal.ui.permissionPlayOut.PermissionPlayOutProgressFragment
import com.meltarix.portal.stubs.PermissionPlayOutStubRoute

import de.web.mobile.android.mail.R

import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The main screen, started as the launcher starts it (HostActivity), with the accounts,
 * folders and mails that the stub server holds.
 */
@RunWith(RobolectricTestRunner::class)
class HostActivityMainScreenTest {

    /**
     * Created anew in setUp, so no server, account or database state carries over from one test to
     * the next.
     */
    private lateinit var setup: MailSyncTestSetup
    private val mailbox get() = setup.mailbox
    private val component get() = setup.component

    @Before
    fun setUp() {
        setup = MailSyncTestSetup()
    }

    @After
    fun tearDown() = setup.close()

    /** The id of the folder once the app has stored it from the server's folder list. */
    private fun HostActivityDriver.folderId(uid: String): Long {
        // Set inside the poll, so the id returned is the local database id of the entity found;
        // list and drawer checks need this id, not the server uid.
        var id = 0L
        awaitUntil("folder $uid stored") {
            component.folderRepository.getFolderEntity(setup.account.uuid, uid)?.also { id = it.id } != null
        }
        return id
    }

    /**
     * Filters the tracking events the stub server recorded by their action field; the result
     * reflects only what has arrived so far.
     */
    private fun events(action: String) = setup.server.accounts.trackingEvents.filter { it.optString("action") == action }

    private fun HostActivityDriver.awaitEvents(action: String, count: Int) {
        try {
            // Waits for an exact count, so one extra event of that action makes the wait fail just
            // like a missing one.
            awaitUntil("$count $action events") { events(action).size == count }
        } catch (e: AssertionError) {
            // A failed wait is rethrown with every recorded event in the message, so the failure
            // shows what was tracked instead.
            throw AssertionError("events: ${setup.server.accounts.trackingEvents}", e)
        }
    }

    /**
     * Builds four folders and five mails. The inbox holds mail 1, which is read, and mail 2, which
     * is unread and has a PDF attachment. That gives the inbox one unread mail and leaves only
     * Invoice under either filter. Lists expect higher message numbers first.
     */
    private fun standardMailbox() {
        mailbox.addFolder("INBOX", "Inbox", "INBOX")
        mailbox.addFolder("SENT", "Sent", "SENT")
        mailbox.addFolder("TRASH", "Trash", "TRASH")
        mailbox.addFolder("Projects", "Projects")
        mailbox.addMessage(setup.message(1).apply { subject = "Hello"; read = true })
        mailbox.addMessage(setup.message(2).apply { subject = "Invoice"; attachments.add(com.meltarix.portal.stubs.MailBackend.StubAttachment("application/pdf", "a.pdf", 10)) })
        mailbox.addMessage(setup.message(3, "SENT").apply { subject = "Sent one" })
        mailbox.addMessage(setup.message(4, "Projects").apply { subject = "Plan" })
        mailbox.addMessage(setup.message(5, "TRASH").apply { subject = "Old" })
    }

    @Test
    fun drawerShowsTheAccountsFoldersAndOpensTheChosenOne() {
        standardMailbox()
        mailbox.addVirtualFolder("favorites", "Starred mail")
        // A second account saved straight into preferences, with its own server mailbox holding
        // one inbox mail.
        val second = component.preferences.newAccount().apply { email = "second@example.org"; save(component.preferences) }
        setup.server.mailBackend.mailbox(second.uuid).apply {
            addFolder("INBOX", "Inbox", "INBOX")
            addMessage(setup.message(9).apply { subject = "Second inbox mail" })
        }
        val driver = HostActivityDriver.start()

        // The first account's inbox must be shown before any drawer checks, since folders are only
        // stored once synced.
        driver.awaitList(driver.folderId("INBOX"), listOf("Invoice", "Hello"))
        // Drawer entries are lists of their texts, label first; Projects appearing means the
        // synced folder list has reached the drawer.
        driver.awaitUntil("drawer folders") { driver.drawerTexts().any { it.firstOrNull() == "Projects" } }
        val drawer = driver.drawerTexts()
        // Unread counts as the converter says: the inbox shows its one unread mail, sent none.
        assertTrue(drawer.toString(), listOf("Inbox", "1") in drawer)
        assertTrue(drawer.toString(), listOf("Sent") in drawer)
        assertTrue(drawer.toString(), listOf("All accounts") in drawer)
        driver.awaitUntil("favorites entry") { driver.drawerTexts().any { it.firstOrNull() == "Favorites" } }
        // The account entry carries the same single unread count as its inbox.
        driver.awaitUntil("account's unread count") { listOf("user@example.org", "1") in driver.drawerTexts() }

        driver.clickDrawerEntry("Projects")
        driver.awaitList(driver.folderId("Projects"), listOf("Plan"))

        // Choosing the second account switches the list to its inbox and records it both as last
        // used and as the drawer's selected account.
        driver.clickDrawerEntry("second@example.org")
        driver.awaitUntil("second account's inbox") {
            driver.mailList?.accountId == second.id && driver.subjects() == listOf("Second inbox mail")
        }
        assertEquals(second.id, component.preferences.lastUsedAccountId)
        assertEquals(second.id, component.navigationDrawerManager.selectedAccount?.id)

        // All accounts: the unified inbox with the inbox mails of every account, each synced on open.
        val third = component.preferences.newAccount().apply { email = "third@example.org"; save(component.preferences) }
        setup.server.mailBackend.mailbox(third.uuid).apply {
            addFolder("INBOX", "Inbox", "INBOX")
            addMessage(setup.message(10).apply { subject = "Third inbox mail" })
        }
        // Mail 8 reaches the first inbox only after its last sync, so it shows in the unified list
        // only if opening All accounts syncs again.
        mailbox.addMessage(setup.message(8).apply { subject = "Arrived" })
        driver.clickDrawerEntry("All accounts")
        driver.awaitUntil("unified inbox") {
            // The unified list merges the inboxes by message number across accounts, giving 10, 9,
            // 8, 2, 1; it is identified by the fixed account id and folder asserted here.
            driver.mailList?.accountId == -100L &&
                driver.subjects() == listOf("Third inbox mail", "Second inbox mail", "Arrived", "Invoice", "Hello")
        }
        assertEquals(Folder.ImapFolder(-200), driver.mailList!!.folder)
        driver.awaitUntil("drawer lists the unified inbox") { listOf("All inboxes") in driver.drawerTexts() }
        // With all accounts open, no single account is selected in the drawer.
        assertNull(component.navigationDrawerManager.selectedAccount)

        // The next start reopens all accounts.
        driver.controller.pause().stop().destroy()
        val restarted = HostActivityDriver.start()
        restarted.awaitUntil("unified inbox reopened") { restarted.mailList?.accountId == -100L }
    }

    @Test
    fun mailListFiltersRefreshesAndOpensMails() {
        standardMailbox()
        // Mail 6 is read and from a trusted sender, so the unread filter drops it along with
        // Hello.
        mailbox.addMessage(setup.message(6).apply { subject = "Trusted"; read = true; trustedSender = true })
        val driver = HostActivityDriver.start()
        val inbox = driver.folderId("INBOX")
        driver.awaitList(inbox, listOf("Trusted", "Invoice", "Hello"))
        val fragment = driver.mailList!!
        val binding = fragment.binding!!
        // In the inbox the new-mail button shows and pull-to-refresh is on, unlike the trash
        // checked at the end.
        assertEquals(View.VISIBLE, binding.fabContainer.visibility)
        assertTrue(binding.swipeContainer.isEnabled)

        // The trusted sender's mail is tracked once, however often the list is drawn again.
        driver.awaitEvents("pga_maillist", 1)

        val filterMenu = binding.filterMenuContainer
        // The switch toggles: the first click filters to unread mail, the second restores the full
        // list.
        filterMenu.findViewById<View>(R.id.unread_filter_unread_switch)!!.performClick()
        driver.awaitList(inbox, listOf("Invoice"))
        filterMenu.findViewById<View>(R.id.unread_filter_unread_switch)!!.performClick()
        // With only the attachment filter on, Invoice alone remains, as mail 2 is the only one
        // with an attachment.
        filterMenu.findViewById<View>(R.id.unread_filter_attachments_switch)!!.performClick()
        driver.awaitList(inbox, listOf("Invoice"))
        filterMenu.findViewById<View>(R.id.unread_filter_attachments_switch)!!.performClick()
        driver.awaitList(inbox, listOf("Trusted", "Invoice", "Hello"))

        // Pull-to-refresh syncs the folder: a mail that arrived on the server shows.
        driver.awaitUntil("list drawn") { driver.recycler.findViewHolderForAdapterPosition(0) != null }
        // Counting starts only after a pause, so late events from earlier redraws don't raise the
        // later count.
        Thread.sleep(500) // tracking events arrive asynchronously: let the ones of the redraws above land
        val trackedBefore = events("pga_maillist").size
        mailbox.addMessage(setup.message(7).apply { subject = "New arrival" })
        // The refresh listener is a private field of SwipeRefreshLayout, read by reflection to
        // start a refresh the way a swipe would; a rename of that field in the library breaks this
        // line.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(binding.swipeContainer) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Mail 7 shows first after the refresh because it has the highest message number.
        driver.awaitList(inbox, listOf("New arrival", "Trusted", "Invoice", "Hello"))
        driver.awaitUntil("list drawn") { driver.recycler.findViewHolderForAdapterPosition(1) != null }
        // Still on screen, the trusted mail is not tracked again for the refresh.
        Thread.sleep(500)
        // An equal count means the refresh redraw tracked nothing more for the trusted mail.
        assertEquals(trackedBefore, events("pga_maillist").size)

        // A click opens the mail view with the mail, its folder and the list's filters.
        filterMenu.findViewById<View>(R.id.unread_filter_unread_switch)!!.performClick()
        // New arrival is unread, so it stays under the unread filter along with Invoice.
        driver.awaitList(inbox, listOf("New arrival", "Invoice"))
        driver.clickItem("Invoice")
        // nextStarted consumes the recorded intent, so each call returns the next activity
        // started.
        val intent = driver.nextStarted()
        assertEquals(MailViewActivity::class.java.name, intent.component!!.className)
        assertEquals(driver.items.first { it.subject == "Invoice" }.id, intent.getLongExtra("MailViewActivity.ClickedMailId", -1))
        assertEquals(Folder.ImapFolder(inbox), IntentCompat.getParcelableExtra(intent, "MailViewActivity.Folder", Folder::class.java))
        // The list's active filter is passed as names; with only the unread switch on, that is a
        // single entry.
        assertEquals(arrayListOf("UNREAD"), intent.getStringArrayListExtra("MailViewActivity.MailFilter"))

        // Trash offers no new mail but keeps pull-to-refresh.
        driver.clickDrawerEntry("Trash")
        // Trash holds only mail 5.
        driver.awaitList(driver.folderId("TRASH"), listOf("Old"))
        // The button is hidden asynchronously after the folder changes, so it is polled rather
        // than read once.
        driver.awaitUntil("FAB hidden in trash") { driver.mailList!!.binding!!.fabContainer.visibility == View.GONE }
        assertTrue(driver.mailList!!.binding!!.swipeContainer.isEnabled)
    }

    /** The main screen; the [ads] (uuid, type; at their index) arrive with the inbox sync that finds a new mail. */
    private fun startWithAds(vararg ads: Pair<String, MessageType>): HostActivityDriver {
        // Ads are added only after the first inbox list is shown, so they can arrive only with a
        // later sync; mail 7 makes that sync find a new mail.
        standardMailbox()
        val driver = HostActivityDriver.start()
        driver.awaitList(driver.folderId("INBOX"), listOf("Invoice", "Hello"))
        // Each ad's index becomes its list position, so the ads lead the list in the order passed.
        ads.forEachIndexed { position, (uuid, type) ->
            setup.server.inboxAds.addAd(
                setup.account.uuid,
                JSONObject().put("adUuid", uuid).put("messageType", type.text).put("positionInList", position)
                    .put("subject", "Ad $uuid").put("promoText", "Offer $uuid").put("contentUrl", "https://ads.example.org/$uuid")
            )
        }
        mailbox.addMessage(setup.message(7).apply { subject = "New" })
        setup.syncAndWait("INBOX")
        return driver
    }

    private fun HostActivityDriver.nextStarted(): Intent {
        var started: Intent? = null
        // Polls Robolectric's record of started activities and keeps the first intent found;
        // reading that record removes the intent from it.
        awaitUntil("an activity started") { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        return started!!
    }

    @Test
    fun inboxAdClicksOpenTheirTargetAndAreMarkedReadAndTracked() {
        // Three ad types, each expected to open a different target when clicked.
        val driver = startWithAds("tab" to MessageType.CHROMETAB, "news" to MessageType.EMAIL_NEWS, "lead" to MessageType.LEADGEN)
        val inbox = driver.folderId("INBOX")
        driver.awaitList(inbox, listOf("Ad tab", "Ad news", "Ad lead", "New", "Invoice", "Hello"))
        assertTrue(driver.items.first() is MailListInboxAdItem)
        // Each ad on screen is tracked once.
        val layoutManager = driver.recycler.layoutManager as androidx.recyclerview.widget.LinearLayoutManager
        // Maps the visible range of positions to their items and labels each ad on screen by its
        // type; the labels are sorted so the comparison ignores order.
        fun adsOnScreen() = (layoutManager.findFirstVisibleItemPosition()..layoutManager.findLastVisibleItemPosition())
            .map { driver.items[it] }.filterIsInstance<MailListInboxAdItem>().map { "adtype=${it.mailType}" }.sorted()
        // The check requires at least one ad on screen and exactly one view event per visible ad,
        // so a second impression for the same ad fails it.
        driver.awaitUntil("ad impressions tracked") {
            adsOnScreen().isNotEmpty() && events("inbox_ad_view").map { it.optString("label") }.sorted() == adsOnScreen()
        }

        driver.clickItem("Ad tab")
        val tab = driver.nextStarted()
        // A custom-tab ad starts a plain view intent on its content URL.
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://ads.example.org/tab", tab.dataString)

        driver.clickItem("Ad news")
        val news = driver.nextStarted()
        // A news ad restarts HostActivity with its own action and the URL as an extra; building
        // HostActivity from that intent shows it then opens the URL.
        assertEquals(HostActivity::class.java.name, news.component!!.className)
        assertEquals("action_open_news_with_url", news.action)
        assertEquals("https://ads.example.org/news", news.getStringExtra("URL_EXTRA"))
        // HostActivity opens the news URL in a custom tab.
        val newsActivity = Robolectric.buildActivity(HostActivity::class.java, news).setup().get()
        assertEquals("https://ads.example.org/news", shadowOf(newsActivity).nextStartedActivity.dataString)

        driver.clickItem("Ad lead")
        // A lead-generation ad opens the play-out dialog with the ad's URL instead of starting an
        // activity.
        driver.awaitUntil("lead-gen layer shown") {
            (driver.activity.supportFragmentManager.findFragmentByTag("PermissionPlayOutDialogFragment") as? PermissionPlayOutDialogFragment)
                ?.pppSettings?.url == "https://ads.example.org/lead"
        }

        // Each of the three clicks is tracked once.
        driver.awaitEvents("inbox_ad_click", 3)
        // Read ads leave the list.
        driver.awaitList(inbox, listOf("New", "Invoice", "Hello"))
    }

    @Test
    fun mailViewAdOpensTheMailViewShowingTheAd() {
        val driver = startWithAds("view" to MessageType.EMAIL_AD)
        val inbox = driver.folderId("INBOX")
        driver.awaitList(inbox, listOf("Ad view", "New", "Invoice", "Hello"))
        driver.clickItem("Ad view")
        // The mail view is built from the intent the click started, as the system would start it.
        val mailView = Robolectric.buildActivity(MailViewActivity::class.java, driver.nextStarted()).setup().get()
        fun text(id: Int) = mailView.findViewById<android.widget.TextView>(id)!!.text.toString()
        // The ad's subject and promo text stand in the subject and body views.
        driver.awaitUntil("ad shown") { text(R.id.mail_view_subject) == "Ad view" && text(R.id.mail_view_body_text) == "Offer view" }
        driver.awaitEvents("inbox_ad_click", 1)
        // Once the ad is opened it counts as read, and read ads leave the list.
        driver.awaitList(inbox, listOf("New", "Invoice", "Hello"))
    }

    @Test
    fun smartCategoryShowsItsHeaderAndMailsHaveTheirHeaderType() {
        standardMailbox()
        // Smart folders whose display names differ from their types.
        mailbox.addVirtualFolder("general", "Important")
        mailbox.addVirtualFolder("newsletter", "News")
        mailbox.addMessage(setup.message(20).apply { subject = "Important news"; virtualFolderUids.addAll(listOf("general", "newsletter")) })
        mailbox.addMessage(setup.message(21).apply { subject = "Only news"; virtualFolderUids.add("newsletter") })
        mailbox.addMessage(setup.message(22).apply { subject = "Only general"; virtualFolderUids.add("general") })
        val driver = HostActivityDriver.start()
        driver.awaitList(driver.folderId("INBOX"), listOf("Only general", "Only news", "Important news", "Invoice", "Hello"))

        // The drawer shows the category by its type name, not the server's display name.
        driver.clickDrawerEntry("General")
        // The general folder's local id, used to compare the list's folder.
        val general = setup.virtualFolderEntity("general").id
        driver.awaitUntil("general category") {
            driver.mailList?.folder == Folder.VirtualFolder(general) && driver.subjects() == listOf("Only general", "Important news")
        }
        // One entry is highlighted: not the inbox, whose id is the general folder's too.
        @Suppress("UNCHECKED_CAST")
        val drawer = MainFragment::class.java.getDeclaredField("drawerParams").apply { isAccessible = true }
            .get(driver.mainFragment) as State<NavigationDrawerParams>
        // The drawer params are a private State of MainFragment, read by reflection; the check
        // requires a virtual folder to be selected and exactly one drawer entry to match it.
        driver.awaitUntil("one entry highlighted") {
            drawer.value.selectedFolder is Folder.VirtualFolder && drawer.value.folders.count { it.folder == drawer.value.selectedFolder } == 1
        }
        // The smart header lives in the list fragment's child fragments under its tag.
        val header = driver.mailList!!.childFragmentManager.findFragmentByTag(MailListFragment.SMART_INBOX_HEADER_TAG)
        assertTrue(header is ActionableSmartInboxHeaderFragment)
        val view = header!!.requireView()
        val text = view.findViewById<android.widget.TextView>(R.id.smart_inbox_header_text)!!
        val action = view.findViewById<View>(R.id.smart_inbox_header_action)!!
        // Before the permission is given, the header asks for it and shows its action.
        driver.awaitUntil("permission missing shown") { text.text == "Turn on smart inbox to sort your mails" && action.visibility == View.VISIBLE }

        // Clicking the action grants the permission: the header text changes and the action hides.
        action.performClick()
        driver.awaitUntil("permission given shown") { text.text == "Smart inbox is on" && action.visibility == View.GONE }
        // A click on the header itself is tracked once, next to the single view event.
        view.performClick()
        driver.awaitUntil("header click tracked") { events("header_click").size == 1 && events("header_view").size == 1 }
        assertEquals(1, component.smartInboxViewCounter.getViewCount(12))

        // The header type of a mail comes from its smart folders, the general one first.
        val newsletter = setup.virtualFolderEntity("newsletter").toVirtualFolder()
        // The newsletter folder is synced explicitly so both its mails and their cross-references
        // are stored before the lookups below.
        setup.manager.sync(setup.account.uuid, newsletter)
        driver.awaitUntil("newsletter synced") { component.virtualFolderRepository.getNumberOfSyncedMails(newsletter) == 2 }
        val dao = component.mailDatabase.mailDao()
        val xrefDao = component.mailDatabase.mailVirtualFolderXRefDao()
        // Maps subjects to stored mails through both folders' cross-references, plus Invoice from
        // the inbox; Important news appears in both folders but keeps one entry under its subject.
        val mails = (xrefDao.getMailIdsForVirtualFolderId(general) + xrefDao.getMailIdsForVirtualFolderId(newsletter.folderId))
            .map { dao.getMailBlocking(it)!! }.associateBy { it.subject } +
            mapOf("Invoice" to dao.getMailsByIds(dao.getMailIdsInFolder(driver.folderId("INBOX"))).first { it.subject == "Invoice" })
        // The mail is read again through the repository before the provider picks its header type.
        fun type(subject: String) = component.smartHeaderTypeProvider.byMail(component.mailRepository.getMailBlocking(mails[subject]!!.id)!!)
        // Mail 20 is in both smart folders and gets the general folder's type.
        assertEquals(SmartHeaderType.IMPORTANT, type("Important news"))
        assertEquals(SmartHeaderType.IMPORTANT, type("Only general"))
        assertEquals(SmartHeaderType.NEWSLETTER, type("Only news"))
        assertEquals(SmartHeaderType.NONE, type("Invoice"))
    }

    @Test
    fun oneInboxOpensTheGeneralCategoryWithItsHeaderOnAFirstStart() {
        standardMailbox()
        mailbox.addVirtualFolder("general", "Important")
        mailbox.addMessage(setup.message(20).apply { subject = "Important one"; virtualFolderUids.add("general") })
        // The account has one inbox both active and chosen, and is saved before the start reads
        // it.
        setup.account.apply { isOneInboxActive = true; isOneInboxChosen = true; save(component.preferences) }
        setup.server.accounts.featureConfig = """{"oneInbox": true}"""
        // The feature config is set both on the stub server and in the feature manager, so the
        // flag holds from the first start.
        component.featureManager.setFeatureConfig(setup.server.accounts.featureConfig, FeaturesJson(oneInbox = true))
        val driver = HostActivityDriver.start()
        // Waits until the list shows the general virtual folder with its single mail and the smart
        // header is attached.
        fun awaitGeneral() = driver.awaitUntil("general category with its header") {
            driver.mailList!!.folder == setup.virtualFolderEntity("general").toVirtualFolder() && driver.subjects() == listOf("Important one") &&
                driver.mailList!!.childFragmentManager.findFragmentByTag(MailListFragment.SMART_INBOX_HEADER_TAG) != null
        }
        awaitGeneral()
        // The drawer's Inbox entry opens it too.
        driver.clickDrawerEntry("Sent")
        // Leaving for Sent first proves that the Inbox entry reopens the general category and not
        // merely the current screen.
        driver.awaitList(driver.folderId("SENT"), listOf("Sent one"))
        driver.clickDrawerEntry("Inbox")
        awaitGeneral()
    }

    @Test
    fun permissionPlayOutShowsAtAppStartWhenTheServerAsksForIt() {
        standardMailbox()
        // These settings make the server ask for the play-out layer, so it shows as soon as the
        // app starts.
        setup.server.permissionPlayOut.setSettings(
            setup.account.uuid,
            PermissionPlayOutStubRoute.Settings(true, true, "tcf", 0, "/permission-playout/page/start")
        )
        val driver = HostActivityDriver.start()
        // The layer appears only after the settings and page requests complete, so its tag is
        // polled.
        driver.awaitUntil("forced layer shown") {
            driver.activity.supportFragmentManager.findFragmentByTag("PermissionPlayOutDialogFragment") != null
        }
        val layer = driver.activity.supportFragmentManager.findFragmentByTag("PermissionPlayOutDialogFragment") as PermissionPlayOutDialogFragment
        // Only the path is compared, as the URL starts with the stub server's base address.
        assertTrue(layer.pppSettings.url.endsWith("/permission-playout/page/start"))
        assertEquals(setup.account.id, layer.accountId)
        // The forced layer's page was loaded while the progress showed; the progress is gone now.
        assertEquals(1, setup.server.permissionPlayOut.pageLoadCount("/permission-playout/page/start"))
        assertNull(driver.activity.supportFragmentManager.findFragmentByTag(PermissionPlayOutProgressFragment.TAG))
    }

    @Test
    fun permissionPlayOutTracksTheContainerStateWhenItCannotShow() {
        standardMailbox()
        // Settings that differ from the previous test in their second flag, with the same
        // permission type and page.
        setup.server.permissionPlayOut.setSettings(
            setup.account.uuid,
            PermissionPlayOutStubRoute.Settings(true, false, "tcf", 0, "/permission-playout/page/start")
        )
        // The activity is finishing when the play-out answer arrives, so the layer cannot show.
        val controller = Robolectric.buildActivity(HostActivity::class.java).create().start()
        // finish is called before resume, so the activity is finishing by the time the settings
        // answer arrives.
        controller.get().finish()
        // The driver wraps this controller directly instead of starting the activity itself, so
        // the finishing state holds.
        val driver = HostActivityDriver(controller.postCreate(null).resume().visible())
        driver.awaitEvents("layer_container_state", 1)
        // The tracked label names the permission type and mode the layer would have shown with.
        assertTrue(events("layer_container_state").first().optString("label").contains("permtype=tcf&permmode=forced"))
        assertNull(driver.activity.supportFragmentManager.findFragmentByTag("PermissionPlayOutDialogFragment"))
    }

    @Test
    fun noPlayOutWithoutServerSettings() {
        standardMailbox()
        val driver = HostActivityDriver.start()
        driver.awaitList(driver.folderId("INBOX"), listOf("Invoice", "Hello"))
        // The settings request must have been made, or a missing dialog would prove nothing.
        driver.awaitUntil("settings asked") {
            setup.server.requests.any { it.requestUrl?.encodedPath == "/permission-playout/settings" }
        }
        driver.awaitUntil("a moment later") { true }
        // With no settings on the server, no play-out dialog is added.
        assertFalse(driver.activity.supportFragmentManager.findFragmentByTag("PermissionPlayOutDialogFragment") != null)
    }
}
