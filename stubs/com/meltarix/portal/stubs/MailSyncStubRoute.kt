package com.meltarix.portal.stubs

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

import org.json.JSONArray
import org.json.JSONObject

/**
 * The mail sync area of the stub server (a stand-in for the mail service, not the real one). All
 * answers are computed from [backend]; paths lie below mailbox/{account uuid}/:
 *
 * - GET folders                        -> the folder list (real and virtual folders, special folders)
 * - GET folders/{uid}/mails            -> message headers of a folder, newest first
 * - GET virtualfolders/{uid}/mails     -> the same for a virtual folder
 *   (query: amount, condition "INTERNALDATE>=t" / "INTERNALDATE<t", repeated; ETag of the whole
 *   folder, If-None-Match with the current one -> 304; Accept text/uri-list -> the mail URIs)
 * - GET search?query=mailid:"a" OR mailid:"b"&amount=n -> headers of those mails
 * - GET mail/{id}/body                 -> the plain text body
 */
class MailSyncStubRoute(val backend: MailBackend) : StubRoute {

    /** While set, every request of this area gets this answer (e.g. a 500, or a dropped connection). */
    @Volatile
    var failure: MockResponse? = null

    override fun handle(request: RecordedRequest): MockResponse? {
        val url = request.requestUrl ?: return null
        val segments = url.pathSegments
        if (request.method != "GET" || segments.size < 3 || segments[0] != "mailbox") return null
        failure?.let { return it }
        val mailbox = backend.mailbox(segments[1])
        val path = segments.drop(2)
        return when {
            path == listOf("folders") -> folderList(request, mailbox)
            path.size == 3 && path[0] == "folders" && path[2] == "mails" -> {
                if (mailbox.folder(path[1]) == null) notFound() else mails(request, mailbox.messagesInFolder(path[1]))
            }
            path.size == 3 && path[0] == "virtualfolders" && path[2] == "mails" -> {
                if (mailbox.virtualFolder(path[1]) == null) notFound() else mails(request, mailbox.messagesInVirtualFolder(path[1]))
            }
            path == listOf("search") -> search(request, mailbox)
            path.size == 3 && path[0] == "mail" && path[2] == "body" && !accepts(request, "text/html") ->
                mailbox.message(path[1])?.let { text(it.textBody) } ?: notFound()
            else -> null
        }
    }

    private fun folderList(request: RecordedRequest, mailbox: MailBackend.Mailbox): MockResponse {
        val folders = JSONArray()
        mailbox.folders.forEach { folder ->
            val messages = mailbox.messagesInFolder(folder.uid)
            folders.put(
                JSONObject()
                    .put("folderIdentifier", folder.uid)
                    .put("name", folder.name)
                    .put("path", folder.uid)
                    .put("type", folder.type ?: JSONObject.NULL)
                    .put("virtual", false)
                    .put("totalCount", messages.size)
                    .put("unreadCount", messages.count { !it.read })
            )
        }
        mailbox.virtualFolders.forEach { folder ->
            val messages = mailbox.messagesInVirtualFolder(folder.uid)
            folders.put(
                JSONObject()
                    .put("folderIdentifier", folder.uid)
                    .put("name", folder.name)
                    .put("path", folder.uid)
                    .put("virtual", true)
                    .put("virtualFolderType", folder.type)
                    .put("remoteQuery", "virtualfolders/${folder.uid}/mails")
                    .put("totalCount", messages.size)
                    .put("unreadCount", messages.count { !it.read })
            )
        }
        val body = JSONObject().put("folders", folders).put("specialFolders", JSONObject(mailbox.specialFolders)).toString()
        return withEtag(request, etagOf(body)) { json(body) }
    }

    private fun mails(request: RecordedRequest, folderMessages: List<MailBackend.StubMessage>): MockResponse {
        val url = request.requestUrl!!
        val amount = url.queryParameter("amount")?.toIntOrNull()
        val selected = folderMessages
            .filter { message -> url.queryParameterValues("condition").all { it == null || matches(message, it) } }
            .let { if (amount != null) it.take(amount) else it }
        if (accepts(request, "text/uri-list")) {
            return MockResponse().setHeader("Content-Type", "text/uri-list")
                .setBody(selected.joinToString("") { it.uri + "\r\n" })
        }
        val etag = etagOf(folderMessages.joinToString("\n") { it.toJson().toString() })
        return withEtag(request, etag) {
            json(
                JSONObject()
                    .put("mails", JSONArray(selected.map { it.toJson() }))
                    .put("totalCount", folderMessages.size)
                    .toString()
            )
        }
    }

    private fun search(request: RecordedRequest, mailbox: MailBackend.Mailbox): MockResponse {
        val url = request.requestUrl!!
        val ids = MAIL_ID_TERM.findAll(url.queryParameter("query").orEmpty()).map { it.groupValues[1] }.toSet()
        val amount = url.queryParameter("amount")?.toIntOrNull() ?: Int.MAX_VALUE
        val found = mailbox.messages.filter { it.id in ids }.sortedByDescending { it.internalDate }.take(amount)
        return json(
            JSONObject()
                .put("mails", JSONArray(found.map { it.toJson() }))
                .put("totalCount", found.size)
                .toString()
        )
    }

    private fun matches(message: MailBackend.StubMessage, condition: String): Boolean {
        val match = CONDITION.matchEntire(condition.replace(" ", "")) ?: return true
        val value = match.groupValues[3].toLong()
        return when (match.groupValues[2]) {
            ">=" -> message.internalDate >= value
            ">" -> message.internalDate > value
            "<=" -> message.internalDate <= value
            "<" -> message.internalDate < value
            else -> message.internalDate == value
        }
    }

    private fun withEtag(request: RecordedRequest, etag: String, answer: () -> MockResponse): MockResponse =
        if (request.getHeader("If-None-Match") == etag) {
            MockResponse().setResponseCode(304).setHeader("ETag", etag)
        } else {
            answer().setHeader("ETag", etag)
        }

    /**
     * Any Accept header that contains the media type counts, even with q=0, which HTTP reads as
     * refusing that type, and several types are not weighed against each other.
     */
    private fun accepts(request: RecordedRequest, mediaType: String) =
        request.getHeader("Accept")?.contains(mediaType) == true

    private fun etagOf(content: String) = "\"" + Integer.toHexString(content.hashCode()) + "\""

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    private fun text(body: String) = MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8").setBody(body)

    private fun notFound() = MockResponse().setResponseCode(404)

    private companion object {
        val MAIL_ID_TERM = Regex("mailid:\"([^\"]+)\"")
        val CONDITION = Regex("(?i)(INTERNALDATE)(>=|<=|>|<|=)(\\d+)")
    }
}
