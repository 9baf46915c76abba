/*
 * Carries account and folder choices from the UI to observers through two LiveData streams: one
 * emits an account id paired with the folder to show, the other emits one-shot Event objects
 * wrapping a FolderToOpen. Account changes and default-folder lookups run as coroutines on the
 * injected background dispatcher and publish with postValue. onFolderSelected sets its value
 * directly, so it runs on the main thread. The folder getters at the end block their caller with
 * runBlocking until FolderHelper answers on the background dispatcher.
 */
package com.meltarix.portal.ui.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.meltarix.portal.account.Account
import com.meltarix.portal.account.Preferences
import com.meltarix.portal.android.lib.moduleintegrator.host.model.HostAccount
import com.meltarix.portal.android.lib.moduleintegrator.module.AccountUiEvents
import com.meltarix.portal.android.mail.types.FolderTypes
import com.meltarix.portal.featuretoggle.FeatureEnum
import com.meltarix.portal.featuretoggle.FeatureManager
import com.meltarix.portal.helper.FolderHelper
import com.meltarix.portal.helper.FolderHelperWrapper
import com.meltarix.portal.model.Folder
import com.meltarix.portal.navigationDrawer.NavigationDrawerFolderProvider
import com.meltarix.portal.navigationDrawer.NavigationDrawerManager
import com.meltarix.portal.ui.folder.FolderSelectedListener
import com.meltarix.portal.util.viewmodel.Event

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class MainFragmentViewModel(
    private val preferences: Preferences,
    private val folderHelperWrapper: FolderHelperWrapper,
    private val backgroundDispatcher: CoroutineContext,
    private val featureManager: FeatureManager,
    private val navigationDrawerManager: NavigationDrawerManager
) : ViewModel(), AccountUiEvents, FolderSelectedListener {

    /**
     * Each value is an account id paired with the folder to open for it, filled by account
     * selection, default-folder opening and smart inbox categories.
     */
    private val _accountChangeLiveData: MutableLiveData<Pair<Long, Folder>> = MutableLiveData()
    val accountChangeLiveData: LiveData<Pair<Long, Folder>>
        get() = _accountChangeLiveData

    private val _folderChangeLiveData: MutableLiveData<Event<FolderToOpen>> =
        MutableLiveData()
    val folderChangeLiveData: LiveData<Event<FolderToOpen>>
        get() = _folderChangeLiveData

    var wasAccountOneInbox = false

    override fun onAccountSelected(hostAccount: HostAccount?) {
        viewModelScope.launch(backgroundDispatcher) {
            // A null hostAccount, or a uuid with no stored account, gives a null account here, so
            // the unified account id is used below.
            val account = preferences.getAccount(hostAccount?.uuid)
            val accountId = account?.id ?: NavigationDrawerFolderProvider.UNIFIED_ACCOUNT_ID
            val defaultFolder = folderHelperWrapper.getDefaultFolder(accountId)

            // The choice is saved and the drawer selection updated before posting, so observers
            // reacting to the change find both already current.
            preferences.lastUsedAccountId = accountId
            navigationDrawerManager.setSelectedAccount(accountId)

            // postValue is needed off the main thread; if several posts land before the main
            // thread runs, observers see only the last.
            _accountChangeLiveData.postValue(Pair(accountId, defaultFolder))
        }
    }

    fun openDefaultFolderForAccount(accountId: Long) {
        viewModelScope.launch(backgroundDispatcher) {
            val defaultFolder = folderHelperWrapper.getDefaultFolder(accountId)
            _accountChangeLiveData.postValue(Pair(accountId, defaultFolder))
        }
    }

    /**
     * Suspends the caller while the lookup runs on the background dispatcher; a null accountId is
     * replaced by -333L before the lookup.
     */
    suspend fun getDefaultFolderIdForAccount(accountId: Long?): Folder {
        return withContext(backgroundDispatcher) {
            folderHelperWrapper.getDefaultFolder(accountId ?: -333L)
        }
    }

    override fun onFolderSelected(accountId: Long, newFolder: Folder, folderType: Int) {
        val isSpecialFragment = isSpecialFragment(accountId, folderType)
        // Assigning value directly delivers to active observers at once and requires the main
        // thread.
        _folderChangeLiveData.value = Event(FolderToOpen(accountId, newFolder, folderType, isSpecialFragment))
    }

    fun openSmartInboxCategory(accountId: Long, folder: Folder, folderType: Int) {
        viewModelScope.launch(backgroundDispatcher) {
            // Only positive ids are handled; for example an accountId of 0 posts nothing on either
            // stream.
            if (accountId > 0) {
                val isSpecialFragment = isSpecialFragment(accountId, folderType)

                // The account change is posted before the folder event, so the account stream is
                // queued first.
                _accountChangeLiveData.postValue(Pair(accountId, folder))
                _folderChangeLiveData.postValue(
                    Event(
                        FolderToOpen(
                            accountId, folder, folderType, isSpecialFragment
                        )
                    )
                )
            }
        }
    }

    // Orders always open a special fragment, newsletters only with the newsletter web view feature
    private fun isSpecialFragment(accountId: Long, folderType: Int): Boolean {
        // Because && binds tighter than ||, an orders folder is always special, while a newsletter
        // folder is special only when the feature is active for that account; a newsletter folder
        // with the feature off gives false.
        return folderType == FolderTypes.FOLDER_TYPE_ORDERS ||
                folderType == FolderTypes.FOLDER_TYPE_NEWSLETTER &&
                featureManager.isFeatureActivatedForAccount(accountId, FeatureEnum.NEWSLETTER_WEB_VIEW)
    }

    fun getAccountFromId(accountId: Long): Account? {
        return preferences.getAccount(accountId)
    }

    fun getFolderForType(selectedFolderType: Int, currentAccountId: Long): Folder {
        // runBlocking holds the calling thread until the background dispatcher returns the folder,
        // so a call from the main thread waits for it.
        return runBlocking(backgroundDispatcher) {
            FolderHelper.getFolderForType(selectedFolderType, currentAccountId)
        }
    }

    fun getSmartInboxFolderOrDefault(folder: Folder, accountId: Long): Folder {
        return runBlocking(backgroundDispatcher) {
            // getAccountFromId can return null, which is passed on unchanged.
            FolderHelper.getSmartInboxFolderOrDefault(folder, getAccountFromId(accountId))
        }
    }

    fun getFolderType(folder: Folder): Int {
        return runBlocking(backgroundDispatcher) {
            FolderHelper.getFolderType(folder)
        }
    }
}
