package com.meltarix.portal.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import java.io.Closeable
import java.net.InetAddress

/**
 * Stand-in for the mail service's servers (not the real service): one HTTP server on 127.0.0.1 at an
 * ephemeral port, started in-process by the tests and the start command. It keeps its state in
 * memory and computes every answer from that state, so that a change the app makes shows in the
 * next answer. Each area's endpoints are one StubRoute.
 */
class StubServer : Closeable {

    private val server = MockWebServer()

    /** Every request the server was sent, in order. */
    val requests = java.util.concurrent.CopyOnWriteArrayList<RecordedRequest>()

    /** The accounts area: feature config, PACs, account settings, tracking events. */
    val accounts = AccountsStubRoute()

    /** The login area: the sign-in server stand-in. */
    val signIn = SignInStubRoute()

    /** The security verification area: confirmation processes and the answers given. */
    val securityVerification = SecurityVerificationStubRoute()

    /** The mail data (mailboxes, folders, messages) that the mail areas answer from. */
    val mailBackend = MailBackend()

    /** The mail sync area: folder list, header lists, id lists, search, text bodies. */
    val mailSync = MailSyncStubRoute(mailBackend)

    /** The mail view's attachments, temporary (cloud) URLs, smart actions and PGP keys. */
    val mailAttachments = MailAttachmentStubRoute(mailBackend)

    /** The mail view area: HTML bodies, flags, move, delete, spam, read receipts, unsubscription. */
    val mailView = MailViewStubRoute(mailBackend)

    /** The main screen area: permission play-out settings and layer pages. */
    val permissionPlayOut = PermissionPlayOutStubRoute()

    /** The inbox ads of each account. */
    val inboxAds = InboxAdStubRoute()

    private val routes: List<StubRoute> by lazy {
        listOf<StubRoute>(
            // routes: one per area
            mailAttachments,
            mailSync,
            mailView,
            securityVerification,
            accounts,
            signIn,
            permissionPlayOut,
            inboxAds,
        )
    }

    val baseUrl: String get() = server.url("/").toString()

    fun start(): StubServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                return routes.firstNotNullOfOrNull { it.handle(request) } ?: MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    override fun close() = server.shutdown()
}

/** One area's endpoints: the answer to a request, or null when the request is not one of them. */
fun interface StubRoute {
    fun handle(request: RecordedRequest): MockResponse?
}
