package com.meltarix.portal.ui.maildetails

import com.meltarix.portal.account.Preferences
import com.meltarix.portal.database.orm.Mail

/**
 * Decides whether external content (remote images) of mails may be loaded without asking.
 */
class ExternalContentManager(private val preferences: Preferences) {

    /** True when the mail's account allows loading external content automatically. */
    fun isAllowedToLoadContentAutomatically(mail: Mail, accountId: Long): Boolean =
        (preferences.getAccount(accountId) ?: preferences.getAccount(mail.accountId))?.isLoadExternalContentEnabled == true
}
