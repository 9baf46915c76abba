package com.meltarix.portal.ui.maildetails

import android.content.Context
import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.TextUtils
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File
import java.io.IOException
import timber.log.Timber

/**
 * Prints a mail: its subject, sender, recipients and date above its body, through the system's
 * print service. The body is the downloaded body file (or any URI a web view can load).
 */
class MailPrinter {

    // Kept until the page is handed to the print service; a collected web view prints nothing.
    private var printWebView: WebView? = null

    /**
     * Creates a WebView, so it has to be called on the main thread.
     */
    fun startPrintJob(bodyUri: String, subject: String, from: String, to: String, timeStamp: String, context: Context) {
        val webView = WebView(context)
        // The field reference keeps the view alive until print hands the page on and clears it.
        printWebView = webView
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                print(view, subject, context)
            }
        }
        // The body is inlined as text; with no base URL, relative references in it do not resolve
        // against the body file's folder.
        webView.loadDataWithBaseURL(null, buildPrintHtml(readBody(bodyUri), subject, from, to, timeStamp), "text/html", "utf-8", null)
    }

    private fun print(view: WebView, subject: String, context: Context) {
        val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        // An empty subject gives the job the name "Mail".
        val jobName = subject.ifEmpty { DEFAULT_JOB_NAME }
        printManager.print(jobName, view.createPrintDocumentAdapter(jobName), PrintAttributes.Builder().build())
        // Cleared only after the adapter has been handed to the print service.
        printWebView = null
    }

    private fun readBody(bodyUri: String): String {
        // A URI without a path prints the header with an empty body.
        val path = Uri.parse(bodyUri).path ?: return ""
        return try {
            File(path).readText()
        } catch (e: IOException) {
            // An unreadable file also prints an empty body instead of failing the job.
            Timber.e(e, "Body for printing not readable")
            ""
        }
    }

    /**
     * buildPrintHtml escapes the four header fields, so "A & B" prints as "A &amp; B", but inserts
     * the body as markup.
     */
    companion object {
        private const val DEFAULT_JOB_NAME = "Mail"

        /** The page that is printed: a header table with the mail's data, then the body. */
        @JvmStatic
        fun buildPrintHtml(body: String, subject: String, from: String, to: String, timeStamp: String): String =
            "<html><head><meta charset=\"utf-8\"></head><body>" +
                "<table>" +
                "<tr><td><b>${TextUtils.htmlEncode(subject)}</b></td></tr>" +
                "<tr><td>${TextUtils.htmlEncode(from)}</td></tr>" +
                "<tr><td>${TextUtils.htmlEncode(to)}</td></tr>" +
                "<tr><td>${TextUtils.htmlEncode(timeStamp)}</td></tr>" +
                "</table><hr/>" +
                body +
                "</body></html>"
    }
}
