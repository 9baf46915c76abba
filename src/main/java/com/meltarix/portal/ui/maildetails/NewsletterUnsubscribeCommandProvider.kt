package com.meltarix.portal.ui.maildetails

import android.content.Context
import com.meltarix.portal.android.lib.commands.Command
import com.meltarix.portal.commands.mail.rest.MailActionRequests
import com.meltarix.portal.network.ServerSettings
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import timber.log.Timber

/**
 * Makes the commands that unsubscribe from a newsletter.
 */
class NewsletterUnsubscribeCommandProvider(
    private val context: Context,
    private val mailActionRequests: MailActionRequests
) {

    /**
     * One-click unsubscription: a POST to the newsletter's unsubscribe URI (relative URIs resolve
     * against the server's base URL). The command's result says whether the server accepted it.
     */
    fun getNewsletterOneClickUnsubscribeCommand(unsubscribeUri: String): Command<Boolean> = Command {
        // A relative URI resolves against the server's base URL, and an absolute one is used as it
        // is. A URI that cannot be resolved makes the command throw instead of returning false.
        val url = ServerSettings.getBaseUrl(context).toHttpUrl().resolve(unsubscribeUri)
            ?: throw IllegalArgumentException("Not an unsubscribe URI: $unsubscribeUri")
        try {
            mailActionRequests.send("POST", url)
        } catch (e: IOException) {
            Timber.e(e, "Unsubscription failed")
            false
        }
    }
}
