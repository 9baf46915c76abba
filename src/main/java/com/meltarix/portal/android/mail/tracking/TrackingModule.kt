/*
 * Stores what init receives. Tracker and ReachTracker build JSON payloads and call sendEvent or
 * sendReach, which pick the stored path and enqueue a POST. init must run before any send or any
 * read of plugin, because reading an unset lateinit field throws.
 */
package com.meltarix.portal.android.mail.tracking

import android.content.Context

import com.meltarix.portal.network.ServerSettings
import com.meltarix.portal.tracking.TrackingModulePlugin

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

import timber.log.Timber

/**
 * The tracking module: keeps what it is handed at start and sends tracking events over HTTP. The
 * two tracking URLs are paths resolved against the server's base URL at send time.
 */
object TrackingModule {
    lateinit var context: Context
        private set
    lateinit var plugin: TrackingModulePlugin
        private set
    private lateinit var eventTrackingUrl: String
    private lateinit var reachTrackingUrl: String
    lateinit var agofId: String
        private set

    /**
     * Created on the first send, so a process that never tracks never builds a client.
     */
    private val httpClient: OkHttpClient by lazy { OkHttpClient() }

    @JvmStatic
    fun init(
        context: Context,
        plugin: TrackingModulePlugin,
        eventTrackingUrl: String,
        reachTrackingUrl: String,
        agofId: String,
    ) {
        this.context = context
        this.plugin = plugin
        this.eventTrackingUrl = eventTrackingUrl
        this.reachTrackingUrl = reachTrackingUrl
        this.agofId = agofId
    }

    internal fun sendEvent(event: JSONObject) = post(eventTrackingUrl, event)

    internal fun sendReach(event: JSONObject) = post(reachTrackingUrl, event)

    /** Sends in the background; a failed send is only logged. */
    private fun post(path: String, event: JSONObject) {
        val url = ServerSettings.getBaseUrl(context).toHttpUrl().resolve(path) ?: return
        val request = Request.Builder()
            .url(url)
            .post(event.toString().toRequestBody("application/json".toMediaType()))
            .build()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Timber.w(e, "Tracking event not sent")
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is never read; closing the response frees its connection.
                response.close()
            }
        })
    }
}
