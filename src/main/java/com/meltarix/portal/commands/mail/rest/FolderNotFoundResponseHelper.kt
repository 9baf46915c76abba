package com.meltarix.portal.commands.mail.rest

import com.meltarix.portal.android.mail.mailsync.sync.MailSyncAccount
import com.meltarix.portal.database.orm.MailFolder
import com.meltarix.portal.trackingcrashes.CrashManager

/**
 * Guards a folder sync against a folder that is gone or belongs to another account: requests for
 * it would reach the wrong mailbox (the server answers "folder not found").
 */
object FolderNotFoundResponseHelper {

    /**
     * Reports a missing folder or one of another account as a handled crash and, with
     * [throwException], throws it as an [IllegalStateException].
     */
    @JvmStatic
    fun verifyFolderMatchesAccount(
        crashManager: CrashManager,
        account: MailSyncAccount,
        mailFolder: MailFolder?,
        throwException: Boolean,
    ) {
        // A folder of the right account returns here, so only a problem is reported.
        val problem = when {
            mailFolder == null -> "Folder not found for account ${account.accountId}"
            // Ownership is decided by account uuid; the message shows numeric ids only to make the
            // report readable.
            mailFolder.accountUid != account.accountUuid ->
                "Folder ${mailFolder.id} belongs to account ${mailFolder.accountId}, not to ${account.accountId}"
            else -> return
        }
        val exception = IllegalStateException(problem)
        // The report is sent before the optional throw, so it is recorded even when the caller
        // lets the sync go on.
        crashManager.submitHandledCrash(exception, problem)
        if (throwException) throw exception
    }
}
