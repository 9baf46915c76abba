package com.meltarix.portal.stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * The mail view's attachment, cloud, PGP and smart action endpoints of the stub server (a stand-in
 * for the mail service, not the real one). Answers come from [backend]; paths lie below
 * mailbox/{account uuid}/:
 *
 * - GET  mail/{id}/attachments/{n}              -> the attachment's content
 * - POST mail/{id}/attachments/{n}/temporaryuri -> {"temporaryURI": a new temporary URL of it}
 * - GET  mail/{id}/smartactions?language=xx     -> {"smartActions": [...]} of the message
 * - GET  pgp/secretkey                          -> the mailbox's armoured secret key ring, 404 if none
 *
 * and GET temporary/{token}, the temporary URL itself, giving the attachment's content.
 */
class MailAttachmentStubRoute(val backend: MailBackend) : StubRoute {

    /** The temporary URLs handed out: token to (account uuid, message id, attachment index). */
    val temporaryUrls = ConcurrentHashMap<String, Triple<String, String, Int>>()

    /** How long the smart actions answer is held back, so a test can see the loading state. */
    @Volatile
    var smartActionsDelayMillis: Long = 0

    override fun handle(request: RecordedRequest): MockResponse? {
        val url = request.requestUrl ?: return null
        val segments = url.pathSegments
        if (segments.size == 2 && segments[0] == "temporary" && request.method == "GET") {
            val (uuid, id, index) = temporaryUrls[segments[1]] ?: return notFound()
            return attachment(backend.mailbox(uuid), id, index)
        }
        if (segments.size < 3 || segments[0] != "mailbox") return null
        val mailbox = backend.mailbox(segments[1])
        val path = segments.drop(2)
        return when {
            request.method == "GET" && path == listOf("pgp", "secretkey") ->
                mailbox.pgpSecretKeyRing?.let { MockResponse().setHeader("Content-Type", "application/pgp-keys").setBody(it) }
                    ?: notFound()
            path.size < 3 || path[0] != "mail" -> null
            request.method == "GET" && path.size == 3 && path[2] == "smartactions" -> smartActions(mailbox, path[1])
            request.method == "GET" && path.size == 4 && path[2] == "attachments" ->
                attachment(mailbox, path[1], path[3].toIntOrNull() ?: -1)
            request.method == "POST" && path.size == 5 && path[2] == "attachments" && path[4] == "temporaryuri" ->
                temporaryUri(request, mailbox, path[1], path[3].toIntOrNull() ?: -1)
            else -> null
        }
    }

    private fun attachment(mailbox: MailBackend.Mailbox, id: String, index: Int): MockResponse {
        val attachment = mailbox.message(id)?.attachments?.getOrNull(index) ?: return notFound()
        return MockResponse().setHeader("Content-Type", attachment.contentType).setBody(Buffer().write(attachment.content))
    }

    private fun temporaryUri(request: RecordedRequest, mailbox: MailBackend.Mailbox, id: String, index: Int): MockResponse {
        mailbox.message(id)?.attachments?.getOrNull(index) ?: return notFound()
        val token = UUID.randomUUID().toString()
        temporaryUrls[token] = Triple(mailbox.accountUuid, id, index)
        val temporaryUrl = request.requestUrl!!.newBuilder("/temporary/$token")!!.build().toString()
        return json(JSONObject().put("temporaryURI", temporaryUrl))
    }

    private fun smartActions(mailbox: MailBackend.Mailbox, id: String): MockResponse {
        val message = mailbox.message(id) ?: return notFound()
        return json(JSONObject().put("smartActions", JSONArray(message.smartActions)))
            .setHeadersDelay(smartActionsDelayMillis, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    private fun json(body: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun notFound() = MockResponse().setResponseCode(404)
}
