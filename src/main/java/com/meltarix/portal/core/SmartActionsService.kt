package com.meltarix.portal.core

import com.meltarix.portal.account.Account
import com.meltarix.portal.android.mail.mailsync.response.Loaded
import com.meltarix.portal.android.mail.mailsync.response.SmartAction
import com.meltarix.portal.android.mail.mailsync.response.SmartActionsLoadingState
import com.meltarix.portal.commands.mail.rest.MailActionRequests
import com.meltarix.portal.smartinbox.SmartHeaderType
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import timber.log.Timber

/**
 * The smart actions the mail server offers for a smart mail (track a parcel, cancel a contract,
 * unsubscribe from a newsletter).
 */
class SmartActionsService(
    private val mailActionRequests: MailActionRequests,
    private val okHttpClient: OkHttpClient
) {

    /** The server has smart actions for parcel, contract and newsletter mails of a known account. */
    fun isSmartActionsAvailableFor(account: Account?, smartHeaderType: SmartHeaderType?): Boolean =
        account != null && smartHeaderType in SMART_ACTION_TYPES

    /**
     * The mail's smart actions in [language], loaded from the server; null when it has none or they
     * could not be loaded. Blocking.
     */
    fun getSmartActions(accountUid: String, mailId: String, language: String): SmartActionsLoadingState? {
        // The path goes two levels up from the account's mailbox URL before mail/<id>/smartactions
        // is added. The language is sent as a query parameter.
        val url = mailActionRequests.url(accountUid, "../../mail/$mailId/smartactions").newBuilder()
            .addQueryParameter("language", language)
            .build()
        return try {
            okHttpClient.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                if (!response.isSuccessful) return null
                val array = JSONObject(response.body!!.string()).optJSONArray("smartActions") ?: return null
                val actions = (0 until array.length()).map { index ->
                    val action = array.getJSONObject(index)
                    // Each action needs type, label and url; getString throws when one is absent.
                    SmartAction(action.getString("type"), action.getString("label"), action.getString("url"))
                }
                if (actions.isEmpty()) null else Loaded(actions)
            }
        } catch (e: IOException) {
            Timber.e(e, "Smart actions could not be loaded")
            null
        }
    }

    private companion object {
        /**
         * Only these three header types have smart actions on the server.
         */
        val SMART_ACTION_TYPES = setOf(SmartHeaderType.TNT, SmartHeaderType.CONTRACT, SmartHeaderType.NEWSLETTER)
    }
}
