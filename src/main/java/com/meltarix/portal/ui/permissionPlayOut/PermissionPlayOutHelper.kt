package com.meltarix.portal.ui.permissionPlayOut

import android.content.Context

import com.meltarix.portal.network.ServerSettings

import java.io.IOException

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * Talks to the permission play-out server (a path of the server's base URL): reads the play-out
 * settings of an account and loads the layer page ahead of a forced layer.
 */
class PermissionPlayOutHelper(
    private val context: Context,
    private val okHttpClient: OkHttpClient
) {

    /**
     * The account's play-out settings for [usecase]; blocks for the request. Throws IOException
     * when the server cannot be reached or answers an error.
     */
    @Throws(IOException::class)
    fun loadSettings(accountUuid: String, userAgentId: String, usecase: Usecase): PPPSettings {
        // SETTINGS_PATH has no leading slash, so it resolves below the base URL's path. A base URL
        // that does not end in '/' loses its last segment here. Every use case other than
        // LeadgenAd is sent as "appstart".
        val url = ServerSettings.getBaseUrl(context).toHttpUrl().resolve(SETTINGS_PATH)!!.newBuilder()
            .addQueryParameter("accountUuid", accountUuid)
            .addQueryParameter("userAgentId", userAgentId)
            .addQueryParameter("usecase", if (usecase is Usecase.LeadgenAd) "leadgen" else "appstart")
            .build()
        okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Play-out settings answered ${response.code}")
            // Fields missing from the answer take the defaults below. A body without "showLayer"
            // therefore shows no layer, and one without "url" leaves an empty URL.
            val json = JSONObject(response.body!!.string())
            return PPPSettings(
                showLayer = json.optBoolean("showLayer", false),
                url = json.optString("url", ""),
                forceMode = json.optBoolean("forceMode", false),
                forcePermissionLayer = json.optString("forcePermissionLayer", ""),
                closeButtonDelay = json.optLong("closeButtonDelay", 0L)
            )
        }
    }

    /**
     * Loads the layer page once, so a forced layer does not open empty; false when it could not be
     * loaded.
     */
    fun preloadLayer(settings: PPPSettings): Boolean = try {
        // Only the status code counts; the body is never read, and use closes the response either
        // way.
        okHttpClient.newCall(Request.Builder().url(settings.url).build()).execute().use { it.isSuccessful }
    } catch (e: IOException) {
        false
    } catch (e: IllegalArgumentException) {
        false
    }

    companion object {
        const val SETTINGS_PATH = "permission-playout/settings"
    }
}
