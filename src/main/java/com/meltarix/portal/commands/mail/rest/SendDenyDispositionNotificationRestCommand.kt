package com.meltarix.portal.commands.mail.rest

import com.meltarix.portal.account.Account
import com.meltarix.portal.android.lib.commands.Command
import java.io.IOException
import timber.log.Timber

/**
 * Tells the server that the read receipt a mail asks for is denied (DELETE
 * <mail>/dispositionnotification) and records that the mail no longer expects one.
 */
class SendDenyDispositionNotificationRestCommand(
    private val account: Account,
    private val mailId: Long,
    private val mailBodyUri: String?
) : Command<Unit> {

    @Throws(IOException::class)
    override fun execute() {
        // mailBodyUri is used only for logging; the URL comes from the stored mail.
        Timber.d("Deny read receipt for mail %s (%s)", mailId, mailBodyUri)
        // Same path as sending a receipt, but with DELETE, and the mail's flag is cleared in the
        // same way.
        answerDispositionNotification(account, mailId, "DELETE")
    }
}
