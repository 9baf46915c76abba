package com.meltarix.portal.commands.mail.rest

import com.meltarix.portal.account.Account
import com.meltarix.portal.android.lib.commands.Command
import com.meltarix.portal.injection.ComponentProvider
import java.io.IOException

/**
 * Sends the read receipt that a mail asks for (POST <mail>/dispositionnotification) and records that
 * the mail no longer expects one.
 */
class SendDispositionNotificationRestCommand(
    private val account: Account,
    private val mailId: Long
) : Command<Unit> {

    @Throws(IOException::class)
    override fun execute() {
        answerDispositionNotification(account, mailId, "POST")
    }
}

/** Sends the read receipt answer with [method] and clears the mail's expectation on success. */
@Throws(IOException::class)
internal fun answerDispositionNotification(account: Account, mailId: Long, method: String) {
    // The component is looked up on each call, not held by the command.
    val component = ComponentProvider.getApplicationComponent()
    // A mail removed locally in the meantime ends in IOException before any request is made.
    val mail = component.mailProviderClient.getMail(mailId) ?: throw IOException("Mail $mailId not found")
    val requests = component.mailActionRequests
    // The mail's uid serves as its relative URI, and the path is appended to it before resolving.
    val url = requests.url(account.uuid, mail.uid + DISPOSITION_NOTIFICATION_PATH)
    // The flag is cleared only after the server accepted the answer, so a failed answer leaves the
    // mail still asking and the command can run again.
    if (!requests.send(method, url)) {
        throw IOException("Read receipt answer failed for mail $mailId")
    }
    component.mailProviderClient.updateMail(mailId, android.content.ContentValues().apply {
        put("disposition_notification_expected", false)
    })
}

private const val DISPOSITION_NOTIFICATION_PATH = "/dispositionnotification"
