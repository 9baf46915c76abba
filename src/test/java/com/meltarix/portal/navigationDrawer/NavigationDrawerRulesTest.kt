package com.meltarix.portal.navigationDrawer

import android.os.Looper

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composer
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import android.view.View
import android.view.ViewGroup

import com.meltarix.portal.account.Account
import com.meltarix.portal.cocosconfig.network.FeaturesJson
import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.model.Folder
import com.meltarix.portal.navigationDrawer.data.DrawerFolder
import com.meltarix.portal.navigationDrawer.ui.CategoriesMode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NavigationDrawerRulesTest {

    private val component = ComponentProvider.getApplicationComponent()

    private fun account(email: String, configure: Account.() -> Unit = {}): Account =
        component.preferences.newAccount().apply {
            this.email = email
            configure()
            save(component.preferences)
        }

    @Test
    fun converterHidesUnreadCountsOfDraftsSentAndTrashOnly() {
        val counts = (0..9).associateWith { type ->
            NavigationDrawerFolderTypeConverter.getNonVirtualFolderRepresentation(
                DrawerFolder(Folder.ImapFolder(type.toLong()), type, "f$type", 7, 2)
            ).unreadCount
        }
        assertEquals(mapOf(0 to 7, 1 to 0, 2 to 0, 3 to 0, 4 to 7, 5 to 7, 6 to 7, 7 to 7, 8 to 7, 9 to 7), counts)
        assertEquals(0, NavigationDrawerFolderTypeConverter.getOneInboxFolderRepresentation(DrawerFolder(Folder.ImapFolder(1), 2, "s", 7, 1)).unreadCount)

        // Smart folders keep their count, carry no depth and are titled by their type.
        val virtual = NavigationDrawerFolderTypeConverter.getVirtualFolderRepresentation(DrawerFolder(Folder.VirtualFolder(3), 10, "x", 4, 3))
        assertEquals(4, virtual.unreadCount)
        assertEquals(0, virtual.depth)
        assertEquals("Newsletters", component.applicationContext.getString(virtual.titleRes))
    }

    @Test
    fun categoriesModeFollowsOneInboxAndUnifiedAccount() = runBlocking {
        val manager = component.navigationDrawerManager
        val classical = account("classical@example.org") { isSmartInboxFoldersCollapsed = true }
        val oneInbox = account("oneinbox@example.org") { isOneInboxActive = true; setOneInboxChosen(true) }
        component.featureManager.setFeatureConfig("{\"oneInbox\":true}", FeaturesJson(oneInbox = true))

        manager.setSelectedAccount(classical.id)
        assertEquals(CategoriesMode.Classical(true, false, Folder.InvalidFolder), manager.categoriesModeFlow.first())

        manager.setSelectedAccount(oneInbox.id)
        assertEquals(CategoriesMode.OneInbox(Folder.InvalidFolder), manager.categoriesModeFlow.first())

        manager.setSelectedAccount(-100L)
        assertNull(manager.selectedAccount)
        assertEquals(CategoriesMode.Classical(false, true, Folder.InvalidFolder), manager.categoriesModeFlow.first())
    }

    @Test
    fun aBurstOfFolderSelectionsReachesCollectorsAsTheLastOne() = runBlocking {
        val manager = component.navigationDrawerManager
        val collected = async(Dispatchers.Default) { manager.selectedFolderFlow.take(2).toList() }
        delay(100)
        manager.setSelectedFolder(Folder.ImapFolder(1))
        manager.setSelectedFolder(Folder.ImapFolder(2))
        manager.setSelectedFolder(Folder.ImapFolder(3))
        delay(200)
        manager.setSelectedFolder(Folder.ImapFolder(4))
        assertEquals(listOf(Folder.ImapFolder(3), Folder.ImapFolder(4)), withTimeout(5_000) { collected.await() })
    }

    /**
     * The previews and the kept ComposableSingletons lambdas, rendered in a ComponentActivity. (The
     * tests are compiled without the Compose compiler, so composables are reached as compiled.)
     */
    @Test
    fun previewsRenderInAComponentActivity() {
        val folderList = render(composable("com.meltarix.portal.navigationDrawer.ui.NavigationDrawerFolderListPreviewKt", "NavigationDrawerFolderListPreview"))
        assertTrue(folderList.toString(), folderList.containsAll(listOf("alex.sample@mail.example", "Inbox", "Newsletters", "Projects", "Settings")))

        val header = render(singleton("com.meltarix.portal.navigationDrawer.compose.ComposableSingletons\$NavigationDrawerComponentsKt", "lambda_5"))
        assertTrue(header.toString(), header.containsAll(listOf("Mail", "Favorites", "Inbox", "Spam", "Settings")))
        assertTrue(render(composable("com.meltarix.portal.navigationDrawer.compose.NavDrawerComponentsKt", "NavigationDrawerHeaderPreview")).containsAll(header))

        val news = render(singleton("com.meltarix.portal.news.navdrawer.ComposableSingletons\$NewsNavigationDrawerKt", "lambda-5"))
        assertTrue(news.toString(), news.containsAll(listOf("News", "alex.sample@mail.example", "Top news", "Sports", "Settings", "About the app")))
    }

    private fun composable(className: String, method: String): Function2<Composer, Int, Unit> = { composer, _ ->
        Class.forName(className).getMethod(method, Composer::class.java, Int::class.javaPrimitiveType).invoke(null, composer, 0)
    }

    private fun singleton(className: String, field: String): Any {
        val type = Class.forName(className)
        return type.getDeclaredField(field).apply { isAccessible = true }.get(type.getField("INSTANCE").get(null))
    }

    private fun render(content: Any): List<String> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val view = ComposeView(activity)
        activity.setContentView(view)
        ComposeView::class.java.getMethod("setContent", Function2::class.java).invoke(view, content)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return composeTexts(activity.window.decorView)
    }

    companion object {
        /** The texts of every Compose node under [view]. */
        fun composeTexts(view: View): List<String> {
            val texts = mutableListOf<String>()
            if (view is RootForTest) {
                view.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false).forEach { node ->
                    node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts.add(it.text) }
                }
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) texts += composeTexts(view.getChildAt(i))
            return texts
        }
    }
}
