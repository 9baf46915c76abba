package com.meltarix.portal.android.mail.account.manager

import com.meltarix.portal.account.Preferences
import com.meltarix.portal.android.mail.account.data.Account2
import com.meltarix.portal.android.mail.account.data.AccountBrand
import com.meltarix.portal.android.mail.account.data.AccountId
import com.meltarix.portal.android.mail.account.data.AccountUnavailableException

/**
 * Gives the feature modules the stored accounts as [Account2].
 */
class AccountManager(private val preferences: Preferences) {

    /** Throws AccountUnavailableException when no account with this uuid is stored. */
    @Throws(AccountUnavailableException::class)
    fun getAccount(accountId: AccountId): Account2 {
        // Looked up by uuid only; the caller's databaseId is not checked.
        val account = preferences.getAccount(accountId.uuid) ?: throw AccountUnavailableException(accountId.uuid)
        // The returned id comes from the stored account; an unknown brand number gives UNKNOWN,
        // not an error.
        return Account2(account.toAccountId(), account.email, AccountBrand.getFromNumber(account.brand))
    }
}
