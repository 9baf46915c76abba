package com.meltarix.portal.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.BundleCompat
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.meltarix.portal.android.lib.moduleintegrator.host.model.HostAccount
import com.meltarix.portal.android.mail.types.FolderTypes
import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.mail.maillist.view.MailListFragment
import com.meltarix.portal.model.Folder
import com.meltarix.portal.navigationDrawer.NavigationDrawerFolderProvider
import com.meltarix.portal.navigationDrawer.data.DrawerAccountRepresentation
import com.meltarix.portal.navigationDrawer.data.NavigationDrawerFolderRepresentation
import com.meltarix.portal.navigationDrawer.ui.CategoriesMode
import com.meltarix.portal.navigationDrawer.ui.NavigationDrawerFolderList
import com.meltarix.portal.navigationDrawer.ui.NavigationDrawerParams
import com.meltarix.portal.ui.HostActivity
import com.meltarix.portal.ui.preferences.GeneralSettingsActivity
import com.meltarix.portal.util.viewmodel.observeEvent

import de.web.mobile.android.mail.R

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

/**
 * The main screen: the navigation drawer of the selected account and, beside it, the mail list of
 * the folder chosen in it. Account and folder choices go through MainFragmentViewModel.
 */
class MainFragment : Fragment() {

    /**
     * Set in onCreate; reading it earlier throws.
     */
    lateinit var viewModel: MainFragmentViewModel
        private set

    private val component get() = ComponentProvider.getApplicationComponent()

    private var drawerLayout: DrawerLayout? = null

    /** The account whose folders the drawer lists (-100 for all accounts). */
    private val currentAccountId = MutableStateFlow<Long?>(null)

    /**
     * Compose state: the drawer recomposes when this changes, and null draws no folder list.
     */
    private val drawerParams = mutableStateOf<NavigationDrawerParams?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this, component.mainFragmentViewModelFactory)[MainFragmentViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.main_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        drawerLayout = ViewCompat.requireViewById(view, R.id.main_drawer_layout)
        ViewCompat.requireViewById<ComposeView>(view, R.id.main_navigation_drawer).setContent {
            drawerParams.value?.let { NavigationDrawerFolderList(it) }
        }

        viewModel.accountChangeLiveData.observe(viewLifecycleOwner) { (accountId, folder) -> onAccountChanged(accountId, folder) }
        viewModel.folderChangeLiveData.observeEvent(viewLifecycleOwner) { folderToOpen -> openFolder(folderToOpen) }
        observeDrawer()

        // Only on first creation. After a restore, the child mail list comes back from the
        // fragment manager and must not be replaced.
        if (savedInstanceState == null) {
            val arguments = arguments
            // newInstance stores the account id only together with a folder.
            val folder = arguments?.let { BundleCompat.getParcelable(it, ARG_FOLDER, Folder::class.java) }
            if (arguments != null && folder != null) {
                openFolderFromOutside(arguments.getLong(ARG_ACCOUNT_ID), folder)
            } else {
                openLastUsedAccount()
            }
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun observeDrawer() {
        val navigationDrawerManager = component.navigationDrawerManager
        val folderProvider = component.navigationDrawerFolderProvider
        viewLifecycleOwner.lifecycleScope.launch {
            // Collects only while started. On stop, the chain is cancelled; on start, it runs
            // again from the latest values.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // combine waits for a value from every source, so the initial null lets the drawer
                // show before any folder is selected.
                val selectedFolderFlow: Flow<Folder?> = navigationDrawerManager.selectedFolderFlow.map<Folder, Folder?> { it }.onStart { emit(null) }
                // A change of account, categories mode or selected folder reloads the drawer
                // folders; flatMapLatest drops the query for the previous combination.
                combine(
                    currentAccountId.filterNotNull(),
                    navigationDrawerManager.categoriesModeFlow,
                    selectedFolderFlow
                ) { accountId: Long, categoriesMode: CategoriesMode?, selectedFolder: Folder? ->
                    Triple(accountId, categoriesMode, selectedFolder)
                }
                    .flatMapLatest { (accountId, categoriesMode, selectedFolder) ->
                        folderProvider.getDrawerFolders(accountId, categoriesMode).map { folders ->
                            drawerParams(accountId, folders, selectedFolder)
                        }
                    }
                    .collect { drawerParams.value = it }
            }
        }
    }

    private fun drawerParams(
        accountId: Long,
        folders: List<NavigationDrawerFolderRepresentation>,
        selectedFolder: Folder?
    ): NavigationDrawerParams {
        val accounts = component.preferences.accounts.map {
            // An account without an inbox folder shows 0 unread.
            val unreadCount = component.folderRepository.getMailFolder(it.id, FolderTypes.FOLDER_TYPE_INBOX)?.unreadCount ?: 0
            DrawerAccountRepresentation(it.id, it.uuid, it.email, it.email, unreadCount)
        }
        // The all-accounts entry is offered only with two or more accounts, and it always comes
        // last.
        val allAccounts = if (accounts.size > 1) {
            listOf(
                DrawerAccountRepresentation(
                    NavigationDrawerFolderProvider.UNIFIED_ACCOUNT_ID, "", getString(R.string.navigation_drawer_all_accounts), "", 0
                )
            )
        } else {
            emptyList()
        }
        return NavigationDrawerParams(
            accounts = accounts + allAccounts,
            selectedAccountId = accountId,
            folders = folders,
            selectedFolder = selectedFolder,
            onAccountClicked = ::onAccountClicked,
            onFolderClicked = { folder -> onFolderClicked(accountId, folder) },
            onSettingsClicked = { startActivity(Intent(requireContext(), GeneralSettingsActivity::class.java)) }
        )
    }

    private fun openLastUsedAccount() {
        // When all accounts were last used, they open again; a null account selects all accounts.
        if (component.preferences.lastUsedAccountId == NavigationDrawerFolderProvider.UNIFIED_ACCOUNT_ID) {
            return viewModel.onAccountSelected(null)
        }
        // Falls back from the drawer's selected account to the first account. With no accounts,
        // nothing opens.
        val account = component.navigationDrawerManager.selectedAccount ?: component.preferences.accounts.firstOrNull() ?: return
        viewModel.onAccountSelected(HostAccount(account.uuid, account.email))
    }

    private fun onAccountClicked(account: DrawerAccountRepresentation) {
        closeDrawer()
        if (account.accountId == NavigationDrawerFolderProvider.UNIFIED_ACCOUNT_ID) {
            viewModel.onAccountSelected(null)
        } else {
            viewModel.onAccountSelected(HostAccount(account.uuid, account.email))
        }
        (activity as? HostActivity)?.onAccountChanged()
    }

    private fun onFolderClicked(accountId: Long, folder: NavigationDrawerFolderRepresentation) {
        closeDrawer()
        viewModel.onFolderSelected(accountId, folder.folder, viewModel.getFolderType(folder.folder))
    }

    /**
     * Opens the new account's default folder (its general category with One Inbox; the unified
     * inbox for all accounts). The folder
     * list is fetched from the server; an account whose folders were not known yet opens its
     * default folder once they are.
     */
    private fun onAccountChanged(accountId: Long, defaultFolder: Folder) {
        currentAccountId.value = accountId
        if (accountId == NavigationDrawerFolderProvider.UNIFIED_ACCOUNT_ID) {
            // All accounts open the unified inbox.
            openDefaultFolder(accountId, viewModel.getFolderForType(FolderTypes.FOLDER_TYPE_UNIFIED_INBOX, accountId))
            return
        }
        // An invalid default folder means the folder list is not known yet, so that folder opens
        // after the sync below.
        if (!defaultFolder.isInvalidFolder) {
            openDefaultFolder(accountId, defaultFolder)
        }
        val account = viewModel.getAccountFromId(accountId) ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            // Tied to the view's lifecycle: leaving the screen cancels the sync and anything that
            // would open afterwards.
            val synced = component.folderSyncManager.syncFolderList(account.uuid)
            // The categories mode is recalculated after every successful folder list sync, even
            // when a folder was already opened.
            if (synced) component.navigationDrawerManager.determineCategoriesMode(accountId, true)
            // Only when nothing was opened above, so a folder is not opened twice.
            if (synced && defaultFolder.isInvalidFolder) {
                val folder = viewModel.getDefaultFolderIdForAccount(accountId)
                if (!folder.isInvalidFolder) openDefaultFolder(accountId, folder)
            }
        }
    }

    private fun openDefaultFolder(accountId: Long, defaultFolder: Folder) {
        // With One Inbox, the default folder is swapped for the account's general category folder.
        val folder = component.navigationDrawerManager.mapToGeneralFolderIfOneInbox(accountId, defaultFolder)
        viewModel.onFolderSelected(accountId, folder, viewModel.getFolderType(folder))
    }

    /** Opens a folder that an intent from outside the app (a notification) names; folder -1 is the unified inbox. */
    fun openFolderFromOutside(accountId: Long, folder: Folder) {
        // -1 opens through the all-accounts selection, not as a folder.
        if (folder.folderId == -1L) return viewModel.onAccountSelected(null)
        component.navigationDrawerManager.arrangeOpeningAppFromOutside(folder, accountId, accountId > 0)
        currentAccountId.value = accountId
        viewModel.onFolderSelected(accountId, folder, viewModel.getFolderType(folder))
    }

    private fun openFolder(folderToOpen: FolderToOpen) {
        // The drawer selection is updated before the list is replaced.
        component.navigationDrawerManager.setSelectedFolder(folderToOpen.folder)
        // replace leaves one mail list in the container, which can be found again by
        // MAIL_LIST_TAG.
        childFragmentManager.beginTransaction()
            .replace(
                R.id.main_mail_list_container,
                MailListFragment.newInstance(folderToOpen.accountId, folderToOpen.folder, folderToOpen.folderType),
                MAIL_LIST_TAG
            )
            .commit()
    }

    fun openDrawer() {
        drawerLayout?.openDrawer(GravityCompat.START)
    }

    private fun closeDrawer() {
        drawerLayout?.closeDrawer(GravityCompat.START)
    }

    override fun onDestroyView() {
        // Drops the view reference, so the destroyed layout is not kept while the fragment lives
        // on.
        drawerLayout = null
        super.onDestroyView()
    }

    companion object {
        const val TAG = "MainFragment"
        const val MAIL_LIST_TAG = "MailListFragment"
        const val ARG_ACCOUNT_ID = MailListFragment.ARG_ACCOUNT_ID
        const val ARG_FOLDER = MailListFragment.ARG_FOLDER

        /** The main screen; with [folder], it opens that folder of the account instead of the last used account. */
        @JvmStatic
        fun newInstance(accountId: Long = -333L, folder: Folder? = null) = MainFragment().apply {
            // Without a folder, no arguments are set and the account id is ignored.
            if (folder != null) {
                arguments = Bundle().apply {
                    putLong(ARG_ACCOUNT_ID, accountId)
                    putParcelable(ARG_FOLDER, folder)
                }
            }
        }
    }
}
