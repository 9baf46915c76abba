package com.meltarix.portal.navigationDrawer

import com.meltarix.portal.account.Account
import com.meltarix.portal.model.Folder
import com.meltarix.portal.navigationDrawer.ui.CategoriesMode

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * The navigation state that the drawer and the main screen share: the selected account, the
 * categories mode of that account and the selected folder.
 */
interface NavigationDrawerManagerInterface {
    val selectedAccount: Account?
    val selectedAccountFlow: StateFlow<Account?>
    val categoriesModeFlow: Flow<CategoriesMode?>
    val selectedFolderFlow: Flow<Folder>

    /**
     * Selects by database id; setSelectedAccountByUuid selects by the account's uuid.
     */
    fun setSelectedAccount(accountId: Long)

    fun setSelectedAccountByUuid(accountUuid: String)

    fun determineCategoriesMode(currentAccountId: Long, ignoreInvalidFolder: Boolean = false)

    fun setSelectedFolder(folder: Folder)

    fun clearNavDrawer()

    fun refreshSelectedAccount()
}
