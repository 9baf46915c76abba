package com.meltarix.portal.ui.maildetails.viewitem

/** Asks the user for the PGP password of the account to decrypt the mail. */
data class AskForPasswordViewItem(
    val mailId: Long,
    val accountId: Long
)
