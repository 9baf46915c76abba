package com.meltarix.portal.ui.maildetails

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.meltarix.portal.android.mail.operationqueue.helper.ConnectivityManagerWrapper
import com.meltarix.portal.commands.mail.rest.MailActionRequests
import com.meltarix.portal.database.providers.clients.MailProviderClient
import com.meltarix.portal.ui.maildetails.viewitem.MailBodyItem
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import timber.log.Timber

/**
 * Downloads the full (HTML) body of a mail from the server into a file of the app and records it
 * with the mail (body state 1 and the file's URI). A failed download, or one without a connection,
 * leaves state 4: only the stored text body can be shown, also as the body file.
 */
class MailBodyDownloader(
    private val context: Context,
    private val mailProviderClient: MailProviderClient,
    private val mailActionRequests: MailActionRequests,
    private val connectivityManagerWrapper: ConnectivityManagerWrapper
) {

    /**
     * Marks the mail's body as being downloaded (state 3) unless it is already downloaded, so the
     * mail view shows its loading view until [download] ends. Blocking.
     *
     * @return true when the body still has to be downloaded.
     */
    fun prepareDownload(mailId: Long): Boolean {
        // A mail that no longer exists is left untouched and needs no download.
        val mail = mailProviderClient.getMail(mailId) ?: return false
        // Already downloaded, or no server URI to fetch from: the body state stays as it is.
        if (mail.bodyDownloaded == MailBodyItem.BODY_DOWNLOADED || mail.mailBodyUri.isNullOrEmpty()) {
            return false
        }
        // A null URI keeps the stored body_uri, because setBodyState only writes non-null values.
        setBodyState(mailId, MailBodyItem.BODY_DOWNLOADING, null)
        return true
    }

    /** Downloads the body on the I/O scheduler; emits whether it succeeded. */
    fun download(mailId: Long): Observable<Boolean> =
        Observable.fromCallable { downloadBlocking(mailId) }
            .subscribeOn(Schedulers.io())

    private fun downloadBlocking(mailId: Long): Boolean {
        // A mail deleted since prepareDownload returns false without changing any state.
        val mail = mailProviderClient.getMail(mailId) ?: return false
        // Copied to a local so the null check below also covers its use in the request.
        val mailBodyUri = mail.mailBodyUri
        // With no connection or no URI no request is made, and the text fallback is used at once.
        if (mailBodyUri.isNullOrEmpty() || !connectivityManagerWrapper.isConnectedToInternet) {
            setDownloadFailed(mailId)
            return false
        }
        return try {
            val body = mailActionRequests.get(mailActionRequests.url(mail.accountUid, mailBodyUri), HTML_MEDIA_TYPE)
            // The file is written before the state changes; if writing throws, the catch below
            // sets state 4 instead.
            setBodyState(mailId, MailBodyItem.BODY_DOWNLOADED, writeBodyFile(mailId, body))
            true
        } catch (e: IOException) {
            Timber.e(e, "Body download of mail %s failed", mailId)
            // The same fallback as the offline case, so a failed request still leaves a readable
            // body.
            setDownloadFailed(mailId)
            false
        }
    }

    /**
     * State 4, with the stored text body as the body file, so that a mail whose body is HTML shows
     * its text instead of nothing.
     */
    private fun setDownloadFailed(mailId: Long) {
        // Blocking read of the stored plain text body.
        val textBody = mailProviderClient.getMailTextBody(mailId)
        // Without a text body the fallback URI is null, and body_uri keeps its previous value.
        val fallbackUri = textBody?.let {
            // The escaping shows the text literally, for example "a<b & c" becomes "a&lt;b &amp;
            // c"; pre keeps its line breaks.
            writeBodyFile(mailId, "<html><body><pre>" + TextUtils.htmlEncode(it) + "</pre></body></html>")
        }
        setBodyState(mailId, MailBodyItem.BODY_DOWNLOAD_FAILED, fallbackUri)
    }

    private fun writeBodyFile(mailId: Long, body: String): String {
        // The downloaded body and the text fallback share one file per mail,
        // filesDir/mailbodies/body_<id>.html, so each write replaces the last.
        val file = File(File(context.filesDir, BODY_DIRECTORY), "body_$mailId.html")
        // The result of mkdirs is not checked; a missing directory shows up as an IOException from
        // writeText.
        file.parentFile?.mkdirs()
        file.writeText(body)
        return Uri.fromFile(file).toString()
    }

    private fun setBodyState(mailId: Long, state: Int, bodyUri: String?) {
        mailProviderClient.updateMail(mailId, ContentValues().apply {
            put("body_downloaded", state)
            // The key is left out rather than set to null, so the stored URI is only replaced when
            // there is a new one.
            if (bodyUri != null) put("body_uri", bodyUri)
        })
    }

    private companion object {
        const val HTML_MEDIA_TYPE = "text/html"
        const val BODY_DIRECTORY = "mailbodies"
    }
}
