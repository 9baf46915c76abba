/*
 * Checks when MainFragmentViewModel.onFolderSelected marks a selection as a special fragment, with
 * the newsletter web view feature on and two accounts that differ only in whether that web view is
 * active. Each selection is read back from folderChangeLiveData, and the rest of the FolderToOpen
 * must echo the account, folder and type passed in.
 */
package com.meltarix.portal.ui.main

import com.meltarix.portal.cocosconfig.network.FeaturesJson
import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.model.Folder

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainFragmentViewModelTest {

    private val component = ComponentProvider.getApplicationComponent()

    @Test
    fun ordersAlwaysAndNewslettersWithTheWebViewOpenASpecialFragment() {
        val withWebView = component.preferences.newAccount().apply {
            email = "web@example.org"
            setIsNewsletterWebViewActive(true)
            save(component.preferences)
        }
        val withoutWebView = component.preferences.newAccount().apply {
            email = "plain@example.org"
            save(component.preferences)
        }
        // The feature is set both as raw JSON and as the parsed config.
        component.featureManager.setFeatureConfig("{\"newsletterWebview\":true}", FeaturesJson(newsletterWebview = true))
        val viewModel = component.mainFragmentViewModelFactory.create(MainFragmentViewModel::class.java)

        fun special(accountId: Long, folderType: Int): Boolean {
            viewModel.onFolderSelected(accountId, Folder.VirtualFolder(5), folderType)
            val folderToOpen = viewModel.folderChangeLiveData.value!!.peekContent()
            // isSpecialFragment is copied from the result itself, so this assert checks only the
            // other fields.
            assertEquals(FolderToOpen(accountId, Folder.VirtualFolder(5), folderType, folderToOpen.isSpecialFragment), folderToOpen)
            return folderToOpen.isSpecialFragment
        }

        // Type 11 is special even without the account's web view, type 10 only with it, and types
        // 12 and 0 are not special even with it.
        assertEquals(true, special(withoutWebView.id, 11))
        assertEquals(true, special(withWebView.id, 10))
        assertEquals(false, special(withoutWebView.id, 10))
        assertEquals(false, special(withWebView.id, 12))
        assertEquals(false, special(withWebView.id, 0))
    }
}
