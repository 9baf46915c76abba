package com.meltarix.portal.ads.inboxad

import android.content.Context
import com.meltarix.portal.account.Account
import com.meltarix.portal.android.database.room.dao.InboxAdDao
import com.meltarix.portal.android.database.room.dao.MailDao
import com.meltarix.portal.android.database.room.entities.InboxAdData
import com.meltarix.portal.android.database.utils.Generator
import com.meltarix.portal.model.Folder
import com.meltarix.portal.model.MessageType
import com.meltarix.portal.network.ServerSettings
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import timber.log.Timber

/**
 * Stand-in for the inbox ad loader (not the real ad server's client): loads the account's ads from
 * the stub server's ad route and stores those not stored yet, so a stored ad keeps its read state.
 * An ad opened in the mail view (EMAIL_AD) also gets a mail row named by the ad's uuid in no
 * folder, which the mail view opens. A failed load counts as no new ads, so the mail sync goes on.
 */
class UimInboxAdLoader(
    private val context: Context,
    private val okHttpClient: OkHttpClient,
    private val inboxAdDao: InboxAdDao,
    private val mailDao: MailDao
) {

    fun retrieveInboxAdsForAllFolders(account: Account?) {
        // Without an account, nothing is loaded.
        account ?: return
        // "inbox-ads" is resolved relative to the base URL. A base path ending in "/api/" gives
        // ".../api/inbox-ads", while one ending in "/api" gives ".../inbox-ads".
        val url = ServerSettings.getBaseUrl(context).toHttpUrl().resolve("inbox-ads")!!.newBuilder()
            .addQueryParameter("accountUuid", account.uuid).build()
        val ads = try {
            // A non-success answer throws inside the try, so it counts as a failed load. The
            // response is closed by use.
            val json = okHttpClient.newCall(Request.Builder().url(url).build()).execute()
                .use { check(it.isSuccessful) { "ad route answered ${it.code}" }; JSONArray(it.body!!.string()) }
            // adUuid is required, and one ad without it ends the whole load. Every other missing
            // field falls back to 0 or "".
            List(json.length()) { json.getJSONObject(it) }.map {
                InboxAdData(
                    it.getString("adUuid"), it.optInt("positionInList"), it.optString("senderName"), it.optString("subject"),
                    it.optString("previewText"), it.optString("promoText"), MessageType.fromString(it.optString("messageType")),
                    it.optString("contentUrl"), "", emptyMap(), 0, "", "", emptyList(), emptyList(), emptyList(), true, false,
                    account.uuid, it.optLong("campaignId"), false, false, System.currentTimeMillis(), "", "", "inbox", 0, false,
                    0f, null, it.optLong("closeButtonDelay")
                )
            }
        } catch (e: Exception) {
            Timber.w(e, "exception in loading ads")
            return
        }
        // The zip pairs each ad with the id insertNew returned for it, so that result must follow
        // the order of ads. -1 marks an ad that was already stored. Only newly stored EMAIL_AD ads
        // get a mail row, so loading again adds no second row.
        ads.zip(inboxAdDao.insertNew(ads)).filter { (ad, id) -> id != -1L && ad.messageType == MessageType.EMAIL_AD }
            .forEach { (ad, _) -> mailDao.insert(Generator.adEntity(0, ad.adUuid, account.id, account.uuid, sender = ad.senderName)) }
    }

    /** The stand-in's ads are the account's, for every folder type. */
    fun retrieveInboxAdsForFolderType(account: Account?, folderType: Int) = retrieveInboxAdsForAllFolders(account)

    /** The mail list places the stored ads itself; nothing to do here. */
    fun updateInboxAds(account: Account?, folder: Folder.ImapFolder) = Unit
}
