package com.meltarix.portal.stubs

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

import org.json.JSONObject

/**
 * The mail view area of the stub server (a stand-in for the mail service, not the real one). It
 * answers from and changes [backend]; paths below mailbox/{account uuid}/:
 *
 * - GET mail/{id}/body (Accept text/html)  -> the HTML body (the text body as HTML when it has none)
 * - POST mail/{id}/flags {"read"?, "flagged"?}
 * - POST mail/{id}/move {"folderIdentifier"}
 * - POST mail/{id}/spam {"spam"}             -> into the SPAM folder, or back into the INBOX
 * - DELETE mail/{id}                         -> into the TRASH folder; from there (or without one) gone
 * - POST / DELETE mail/{id}/dispositionnotification -> read receipt sent / denied (409 when none is asked)
 *
 * and POST newsletter/unsubscribe/{token} for a message whose one-click unsubscribe URI ends so.
 */
class MailViewStubRoute(val backend: MailBackend) : StubRoute {

    override fun handle(request: RecordedRequest): MockResponse? {
        val url = request.requestUrl ?: return null
        val segments = url.pathSegments
        if (segments.size == 3 && segments[0] == "newsletter" && segments[1] == "unsubscribe" && request.method == "POST") {
            return unsubscribe(url.encodedPath)
        }
        if (segments.size < 4 || segments[0] != "mailbox" || segments[2] != "mail") return null
        val mailbox = backend.mailbox(segments[1])
        val message = mailbox.message(segments[3])
        val action = segments.drop(4)
        val method = request.method
        return when {
            method == "GET" && action == listOf("body") && accepts(request, "text/html") ->
                message?.let { html(it.htmlBody ?: "<html><body><pre>" + escape(it.textBody) + "</pre></body></html>") }
            method == "POST" && action == listOf("flags") -> message?.let { setFlags(it, body(request)) }
            method == "POST" && action == listOf("move") -> message?.let { move(mailbox, it, body(request)) }
            method == "POST" && action == listOf("spam") -> message?.let { setSpam(mailbox, it, body(request)) }
            method == "DELETE" && action.isEmpty() -> message?.let { delete(mailbox, it) }
            action == listOf("dispositionnotification") && (method == "POST" || method == "DELETE") ->
                message?.let { answerDispositionNotification(it, if (method == "POST") "sent" else "denied") }
            else -> return null
        } ?: MockResponse().setResponseCode(404)
    }

    private fun setFlags(message: MailBackend.StubMessage, body: JSONObject): MockResponse {
        if (body.has("read")) message.read = body.getBoolean("read")
        if (body.has("flagged")) message.flagged = body.getBoolean("flagged")
        return ok()
    }

    private fun move(mailbox: MailBackend.Mailbox, message: MailBackend.StubMessage, body: JSONObject): MockResponse {
        val folder = mailbox.folder(body.optString("folderIdentifier")) ?: return MockResponse().setResponseCode(404)
        message.folderUid = folder.uid
        return ok()
    }

    private fun setSpam(mailbox: MailBackend.Mailbox, message: MailBackend.StubMessage, body: JSONObject): MockResponse {
        message.spam = body.getBoolean("spam")
        mailbox.specialFolders[if (message.spam) "SPAM" else "INBOX"]?.let { message.folderUid = it }
        return ok()
    }

    private fun delete(mailbox: MailBackend.Mailbox, message: MailBackend.StubMessage): MockResponse {
        val trash = mailbox.specialFolders["TRASH"]
        if (trash == null || message.folderUid == trash) {
            mailbox.deleteMessage(message.id)
        } else {
            message.folderUid = trash
        }
        return ok()
    }

    private fun answerDispositionNotification(message: MailBackend.StubMessage, answer: String): MockResponse {
        if (!message.dispositionNotificationExpected) return MockResponse().setResponseCode(409)
        message.dispositionNotificationExpected = false
        message.dispositionNotificationAnswer = answer
        return ok()
    }

    private fun unsubscribe(path: String): MockResponse {
        val message = backend.mailboxes.values.flatMap { it.messages }
            .firstOrNull { it.oneClickNewsletterUnsubscription && it.newsletterUnsubscribeUri?.endsWith(path) == true }
            ?: return MockResponse().setResponseCode(404)
        message.unsubscribed = true
        return ok()
    }

    private fun body(request: RecordedRequest): JSONObject {
        val text = request.body.clone().readUtf8()
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    private fun accepts(request: RecordedRequest, mediaType: String) =
        request.getHeader("Accept")?.contains(mediaType) == true

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun html(body: String) = MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(body)

    private fun ok() = MockResponse().setResponseCode(200)
}
