/*
 * Exercises the navigation drawer's rules: how NavigationDrawerFolderTypeConverter shows unread
 * counts and titles, how navigationDrawerManager derives CategoriesMode from the selected account
 * and the oneInbox feature, and how selectedFolderFlow behaves when selections arrive in a burst.
 * Accounts are built through the shared preferences and saved before use, so the manager can find
 * them by id. The tests push changes into the component's manager with setSelectedAccount,
 * refreshSelectedAccount and setSelectedFolder, then read the resulting flows.
 */
package com.meltarix.portal.navigationDrawer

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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationDrawerRulesTest {

    private val component = ComponentProvider.getApplicationComponent()

    /**
     * configure runs before save, so the flags it sets are stored with the account.
     */
    private fun account(email: String, configure: Account.() -> Unit = {}): Account =
        component.preferences.newAccount().apply {
            this.email = email
            configure()
            save(component.preferences)
        }

    @Test
    fun converterHidesUnreadCountsOfDraftsSentAndTrashOnly() {
        // Folder types 0 to 9 each carry 7 unread mails. Types 1, 2 and 3 report 0, and every
        // other type keeps 7.
        val counts = (0..9).associateWith { type ->
            NavigationDrawerFolderTypeConverter.getNonVirtualFolderRepresentation(
                DrawerFolder(Folder.ImapFolder(type.toLong()), type, "f$type", 7, 2)
            ).unreadCount
        }
        assertEquals(mapOf(0 to 7, 1 to 0, 2 to 0, 3 to 0, 4 to 7, 5 to 7, 6 to 7, 7 to 7, 8 to 7, 9 to 7), counts)
        // The one-inbox representation also hides the count for type 2.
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
        // The oneInbox feature is switched on so that an account with One Inbox active and chosen
        // can reach OneInbox mode.
        component.featureManager.setFeatureConfig("{\"oneInbox\":true}", FeaturesJson(oneInbox = true))

        manager.setSelectedAccount(classical.id)
        // The second Classical value is the inverse of isSmartInboxFoldersCollapsed: collapsed
        // true gives false here, and collapsed false gives true after the refresh.
        assertEquals(CategoriesMode.Classical(true, false, Folder.InvalidFolder), manager.categoriesModeFlow.first())
        // The change is saved to preferences only, and refreshSelectedAccount is called afterwards
        // so the manager reads the account again.
        component.preferences.getAccount(classical.id)!!.apply { isSmartInboxFoldersCollapsed = false }.save(component.preferences)
        manager.refreshSelectedAccount()
        assertEquals(CategoriesMode.Classical(true, true, Folder.InvalidFolder), manager.categoriesModeFlow.first())

        manager.setSelectedAccount(oneInbox.id)
        assertEquals(CategoriesMode.OneInbox(Folder.InvalidFolder), manager.categoriesModeFlow.first())

        // -100 matches no saved account, so the selection clears to null and the mode falls back
        // to Classical with false as its first value.
        manager.setSelectedAccount(-100L)
        assertNull(manager.selectedAccount)
        assertEquals(CategoriesMode.Classical(false, true, Folder.InvalidFolder), manager.categoriesModeFlow.first())
    }

    @Test
    fun aBurstOfFolderSelectionsReachesCollectorsAsTheLastOne() = runBlocking {
        val manager = component.navigationDrawerManager
        // Collects on another dispatcher while the runBlocking thread keeps issuing selections.
        // take(2) ends the collection after two values.
        val collected = async(Dispatchers.Default) { manager.selectedFolderFlow.take(2).toList() }
        // Gives the collector time to subscribe before the first selection is made.
        delay(100)
        // The three quick selections reach the collector as one value, the last one. The 200 ms
        // pause separates the fourth selection, so it arrives as the second value.
        manager.setSelectedFolder(Folder.ImapFolder(1))
        manager.setSelectedFolder(Folder.ImapFolder(2))
        manager.setSelectedFolder(Folder.ImapFolder(3))
        delay(200)
        manager.setSelectedFolder(Folder.ImapFolder(4))
        // withTimeout stops the test from hanging if fewer than two values ever arrive.
        assertEquals(listOf(Folder.ImapFolder(3), Folder.ImapFolder(4)), withTimeout(5_000) { collected.await() })
    }
}
