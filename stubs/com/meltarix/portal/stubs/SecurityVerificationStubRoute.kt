package com.meltarix.portal.stubs

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

import org.json.JSONObject

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * The security verification area of the stub server: the confirmation processes of the accounts
 * and the answers the app gave. All answers come from the state below, which tests set and read.
 *
 * - GET  securityverification/confirmations/{uuid}                -> the process's login metadata, 404 when unknown
 * - POST securityverification/confirmations/{uuid}/answer         -> records the answer ({"answer": ...}), 404 when unknown
 * - GET  securityverification/confirmations/{uuid}/passwordchange -> {"url": ...} of the password change page
 * - GET  securityverification/accounts/{email}/prompt             -> {"confirmationId": ...} of the account's
 *                                                                    unanswered process, 204 when none
 * - GET  password/change?confirmation={uuid}  -> the process's change password page (a form)
 * - POST password/change?confirmation={uuid}  -> records the form's password on the process, 303 to
 *                                                the success address password/changed
 */
class SecurityVerificationStubRoute : StubRoute {

    class ConfirmationProcess(
        val accountEmail: String,
        val loginTime: Long,
        val location: String,
        val device: String,
    ) {
        /** The answer the app sent (CONFIRM or BLOCK), null until then. */
        @Volatile
        var answer: String? = null

        /** The password the change password form was sent with, null until then. */
        @Volatile
        var newPassword: String? = null
    }

    /** The confirmation processes by their uuid. */
    val processes = ConcurrentHashMap<String, ConfirmationProcess>()

    /** While set, the prompt request is answered only after this many milliseconds. */
    @Volatile
    var promptDelayMillis: Long = 0

    /** While set, the metadata request is answered only after this many milliseconds. */
    @Volatile
    var metadataDelayMillis: Long = 0

    override fun handle(request: RecordedRequest): MockResponse? {
        val segments = request.requestUrl?.pathSegments ?: return null
        if (segments == listOf("password", "change")) return passwordChangePage(request)
        if (segments.firstOrNull() != "securityverification" || segments.size < 3) return null
        val method = request.method
        return when {
            segments[1] == "confirmations" && segments.size == 3 && method == "GET" -> metadata(segments[2])
            segments[1] == "confirmations" && segments.size == 4 && segments[3] == "answer" && method == "POST" ->
                answer(segments[2], request)
            segments[1] == "confirmations" && segments.size == 4 && segments[3] == "passwordchange" && method == "GET" ->
                passwordChange(segments[2], request)
            segments[1] == "accounts" && segments.size == 4 && segments[3] == "prompt" && method == "GET" ->
                prompt(segments[2])
            else -> null
        }
    }

    private fun metadata(uuid: String): MockResponse {
        val process = processes[uuid] ?: return MockResponse().setResponseCode(404)
        return json(
            JSONObject()
                .put("loginTime", process.loginTime)
                .put("location", process.location)
                .put("device", process.device)
        ).setHeadersDelay(metadataDelayMillis, TimeUnit.MILLISECONDS)
    }

    private fun answer(uuid: String, request: RecordedRequest): MockResponse {
        val process = processes[uuid] ?: return MockResponse().setResponseCode(404)
        val answer = JSONObject(request.body.readUtf8()).optString("answer")
        if (answer != "CONFIRM" && answer != "BLOCK") return MockResponse().setResponseCode(400)
        process.answer = answer
        return MockResponse().setResponseCode(204)
    }

    private fun passwordChange(uuid: String, request: RecordedRequest): MockResponse {
        if (!processes.containsKey(uuid)) return MockResponse().setResponseCode(404)
        val url = request.requestUrl!!.newBuilder("/password/change")!!.addQueryParameter("confirmation", uuid).build()
        return json(JSONObject().put("url", url.toString()))
    }

    private fun passwordChangePage(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val process = url.queryParameter("confirmation")?.let(processes::get) ?: return MockResponse().setResponseCode(404)
        if (request.method != "POST") {
            return MockResponse().setHeader("Content-Type", "text/html")
                .setBody("<form method=\"post\"><input type=\"password\" name=\"password\"><button>Change</button></form>")
        }
        process.newPassword = url.newBuilder().encodedQuery(request.body.readUtf8()).build().queryParameter("password")
        return MockResponse().setResponseCode(303).setHeader("Location", "/password/changed")
    }

    private fun prompt(email: String): MockResponse {
        val open = processes.entries.firstOrNull { it.value.accountEmail == email && it.value.answer == null }
        val response = if (open == null) {
            MockResponse().setResponseCode(204)
        } else {
            json(JSONObject().put("confirmationId", open.key))
        }
        return response.setHeadersDelay(promptDelayMillis, TimeUnit.MILLISECONDS)
    }

    private fun json(body: JSONObject) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
}
