/*
 * Keeps the drawer's current account, categories mode and selected folder, and publishes each
 * through a flow for observers. Selecting an account looks it up in Preferences, emits it and then
 * recomputes the categories mode. That mode depends on whether the One Inbox feature is on for the
 * account and on the matching folder, which is loaded on the background dispatcher. Folder
 * selections go through a replaying shared flow that is debounced, and a one-shot forced folder
 * can override the next selection when the app is opened from outside.
 */
package com.meltarix.portal.navigationDrawer

import com.meltarix.portal.account.Account
import com.meltarix.portal.account.Preferences
import com.meltarix.portal.android.mail.types.FolderTypes
import com.meltarix.portal.featuretoggle.FeatureEnum
import com.meltarix.portal.featuretoggle.FeatureManager
import com.meltarix.portal.helper.FolderHelper
import com.meltarix.portal.model.Folder
import com.meltarix.portal.navigationDrawer.ui.CategoriesMode

import dagger.Reusable

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce

import timber.log.Timber

/**
 * Holds the basic navigation states.
 */
@Reusable
class NavigationDrawerManager(
    val preferences: Preferences,
    private val featureManager: FeatureManager,
    private val backgroundDispatcher: CoroutineDispatcher
) : NavigationDrawerManagerInterface {

    companion object {
        const val FOLDER_CHANGE_DEBOUNCE_MS = 25L
    }

    override var selectedAccount: Account? = null
        private set
    override val selectedAccountFlow = MutableStateFlow<Account?>(null)

    /**
     * The setter emits only when the value actually changes, so assigning the same mode twice
     * produces one emission.
     */
    private var categoriesMode: CategoriesMode? = null
        set(value) {
            if (field != value) {
                Timber.d("Setting categories mode to $value")
                field = value
                categoriesModeFlow.tryEmit(value)
            }
        }
    /**
     * With one replayed value and DROP_OLDEST, tryEmit never fails: a new collector gets the
     * latest mode, and older unread values are dropped.
     */
    override val categoriesModeFlow = MutableSharedFlow<CategoriesMode?>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    private val _selectedFolderFlow = MutableSharedFlow<Folder>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * Selections arriving less than 25 ms apart collapse into the last one; for example, Inbox
     * followed by Sent 10 ms later yields only Sent.
     */
    override val selectedFolderFlow: Flow<Folder> = _selectedFolderFlow.debounce(FOLDER_CHANGE_DEBOUNCE_MS)

    // reading the value clears it
    var forceSetFolder: Folder? = null
        get() {
            val folder = field
            field = null
            return folder
        }

    init {
        // -333 means no last used account
        val lastUsedAccountId = preferences.getLastUsedAccountId(-333L)
        if (lastUsedAccountId != -333L) {
            setSelectedAccount(lastUsedAccountId)
        }
    }

    override fun setSelectedAccount(accountId: Long) {
        Timber.d("selecting account, current: ${selectedAccount?.id}, new: $accountId")
        // Reselecting the current id does nothing. An id that Preferences cannot resolve leaves
        // selectedAccount unchanged, but the account is still re-emitted and the mode recomputed.
        if (selectedAccount?.id != accountId) {
            when (accountId) {
                NavigationDrawerFolderProvider.UNIFIED_ACCOUNT_ID -> selectedAccount = null
                else -> preferences.getAccount(accountId)?.let { selectedAccount = it }
            }
            selectedAccountFlow.tryEmit(selectedAccount)
            determineCategoriesMode(accountId)
        }
    }

    override fun setSelectedAccountByUuid(accountUuid: String) {
        // The unified account is recognised by this fixed uuid; an unknown uuid resolves to null,
        // and nothing is selected.
        val accountId = if (accountUuid == "com.meltarix.portal.ui.database.MailProvider.unified_account") {
            NavigationDrawerFolderProvider.UNIFIED_ACCOUNT_ID
        } else {
            preferences.getAccount(accountUuid)?.id
        }
        accountId?.let(::setSelectedAccount)
    }

    override fun determineCategoriesMode(currentAccountId: Long, ignoreInvalidFolder: Boolean) {
        val isOneInboxActivated = featureManager.isFeatureActivatedForAccount(currentAccountId, FeatureEnum.ONE_INBOX)

        // Only the selected account or the unified id may change the mode, so a late call for
        // another account is ignored.
        if (!(selectedAccount?.id == currentAccountId || currentAccountId == NavigationDrawerFolderProvider.UNIFIED_ACCOUNT_ID)) {
            return
        }

        val selectedFolderType = if (isOneInboxActivated) FolderTypes.FOLDER_TYPE_GENERAL else FolderTypes.FOLDER_TYPE_INBOX
        val selectedFolder: Folder = runBlocking(backgroundDispatcher) {
            FolderHelper.getFolderForType(selectedFolderType, currentAccountId)
        }
        // When the caller asks to ignore invalid folders, the previous mode is kept.
        if (selectedFolder.isInvalidFolder && ignoreInvalidFolder) {
            return
        }

        categoriesMode = when {
            isOneInboxActivated -> {
                CategoriesMode.OneInbox(selectedFolder)
            }
            else -> {
                // The first flag is false only for the unified account. The second is true unless
                // the selected account has its smart inbox folders collapsed, including when no
                // account is selected.
                CategoriesMode.Classical(
                    currentAccountId != NavigationDrawerFolderProvider.UNIFIED_ACCOUNT_ID,
                    selectedAccount?.isSmartInboxFoldersCollapsed != true,
                    selectedFolder
                )
            }
        }
    }

    override fun setSelectedFolder(folder: Folder) {
        Timber.d("Selecting new folder: $folder")
        // A pending forced folder wins over the argument and is cleared by this read, so only the
        // next selection after arrangeOpeningAppFromOutside is overridden.
        _selectedFolderFlow.tryEmit(forceSetFolder ?: folder)
    }

    override fun clearNavDrawer() {
        selectedAccount = null
        categoriesMode = null
    }

    fun arrangeOpeningAppFromOutside(
        folder: Folder,
        accountId: Long,
        setSelectedAccountIdOnDrawer: Boolean
    ) {
        forceSetFolder = folder
        if (setSelectedAccountIdOnDrawer) setSelectedAccount(accountId)
    }

    fun mapToGeneralFolderIfOneInbox(accountId: Long, folderIntentFolder: Folder): Folder {
        val isOneInboxActivated = featureManager.isFeatureActivatedForAccount(accountId, FeatureEnum.ONE_INBOX)
        // With One Inbox, a request for the inbox is sent to the general folder, which is the one
        // the drawer selects in that mode.
        return if (isOneInboxActivated && runBlocking(backgroundDispatcher) {
                FolderHelper.getFolderForType(FolderTypes.FOLDER_TYPE_INBOX, accountId) == folderIntentFolder
            }
        ) {
            runBlocking(backgroundDispatcher) { FolderHelper.getFolderForType(FolderTypes.FOLDER_TYPE_GENERAL, accountId) }
        } else {
            folderIntentFolder
        }
    }

    override fun refreshSelectedAccount() {
        // The selection is cleared first, so the same account is looked up again, emitted and its
        // categories mode recomputed. With no account selected, -333 is passed.
        val accountId = selectedAccount?.id ?: -333L
        selectedAccount = null
        setSelectedAccount(accountId)
    }
}
