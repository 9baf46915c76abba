package com.meltarix.portal.stubs

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

import org.json.JSONObject

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The accounts area of the stub server: the feature config, each account's PAC (mobile context),
 * the account settings and the tracking events the app sends. All answers come from the state
 * below, which tests set and read.
 *
 * - GET  config/features                      -> [featureConfig]
 * - GET  mobilecontext/{uuid}                 -> the account's PAC, 404 for an unknown account
 * - GET  accounts/{uuid}/settings/{key}       -> the stored value, 404 when never set
 * - PUT  accounts/{uuid}/settings/{key}       -> stores the value; 500 while [failSettingWrites]
 * - POST tracking/events, tracking/reach      -> recorded in [trackingEvents] / [reachEvents]
 */
class AccountsStubRoute : StubRoute {

    /** The feature config JSON served to the app. */
    @Volatile
    var featureConfig: String = "{}"

    /** Each account's PAC by account uuid. The URL templates may use "{base}" for the server's base URL. */
    val pacs = ConcurrentHashMap<String, JSONObject>()

    /** The account settings by account uuid, then setting key. */
    val settings = ConcurrentHashMap<String, MutableMap<String, Boolean>>()

    /** While true, writing a setting answers 500 and changes nothing. */
    @Volatile
    var failSettingWrites: Boolean = false

    val trackingEvents = CopyOnWriteArrayList<JSONObject>()
    val reachEvents = CopyOnWriteArrayList<JSONObject>()

    override fun handle(request: RecordedRequest): MockResponse? {
        val segments = request.requestUrl?.pathSegments ?: return null
        val method = request.method
        return when {
            method == "GET" && segments == listOf("config", "features") -> json(featureConfig)
            method == "GET" && segments.size == 2 && segments[0] == "mobilecontext" -> mobileContext(request, segments[1])
            segments.size == 4 && segments[0] == "accounts" && segments[2] == "settings" ->
                setting(request, segments[1], segments[3])
            method == "POST" && segments == listOf("tracking", "events") -> record(trackingEvents, request)
            method == "POST" && segments == listOf("tracking", "reach") -> record(reachEvents, request)
            else -> null
        }
    }

    private fun mobileContext(request: RecordedRequest, uuid: String): MockResponse {
        val pac = pacs[uuid] ?: return MockResponse().setResponseCode(404)
        val base = request.requestUrl!!.newBuilder("/")!!.build().toString().removeSuffix("/")
        return json(pac.toString().replace("{base}", base))
    }

    private fun setting(request: RecordedRequest, uuid: String, key: String): MockResponse? = when (request.method) {
        "GET" -> settings[uuid]?.get(key)?.let { json(it.toString()) } ?: MockResponse().setResponseCode(404)
        "PUT" -> if (failSettingWrites) {
            MockResponse().setResponseCode(500)
        } else {
            settings.getOrPut(uuid) { ConcurrentHashMap() }[key] = request.body.readUtf8().trim().toBoolean()
            MockResponse().setResponseCode(204)
        }
        else -> null
    }

    private fun record(events: MutableList<JSONObject>, request: RecordedRequest): MockResponse {
        events.add(JSONObject(request.body.readUtf8()))
        return MockResponse().setResponseCode(204)
    }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)
}
