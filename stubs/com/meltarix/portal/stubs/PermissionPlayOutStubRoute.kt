package com.meltarix.portal.stubs

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

import org.json.JSONObject

import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the permission play-out server (not the real service): keeps the play-out settings
 * of each account (none means no layer) and serves the layer pages, counting how often each was
 * loaded.
 */
class PermissionPlayOutStubRoute : StubRoute {

    /** One account's settings; [pagePath] is a path of this server that serves the layer page. */
    data class Settings(
        val showLayer: Boolean,
        val forceMode: Boolean,
        val forcePermissionLayer: String,
        val closeButtonDelay: Long,
        val pagePath: String
    )

    private val settingsByAccount = ConcurrentHashMap<String, Settings>()
    private val pageLoads = ConcurrentHashMap<String, Int>()

    fun setSettings(accountUuid: String, settings: Settings?) {
        if (settings == null) settingsByAccount.remove(accountUuid) else settingsByAccount[accountUuid] = settings
    }

    fun pageLoadCount(pagePath: String): Int = pageLoads[pagePath] ?: 0

    override fun handle(request: RecordedRequest): MockResponse? {
        val url = request.requestUrl ?: return null
        return when {
            url.encodedPath == "/permission-playout/settings" -> {
                val accountUuid = url.queryParameter("accountUuid").orEmpty()
                val settings = settingsByAccount[accountUuid]
                val json = JSONObject().put("showLayer", settings?.showLayer ?: false)
                if (settings != null) {
                    json.put("url", url.resolve(settings.pagePath).toString())
                        .put("forceMode", settings.forceMode)
                        .put("forcePermissionLayer", settings.forcePermissionLayer)
                        .put("closeButtonDelay", settings.closeButtonDelay)
                }
                MockResponse().setHeader("Content-Type", "application/json").setBody(json.toString())
            }
            url.encodedPath.startsWith("/permission-playout/page/") -> {
                pageLoads.merge(url.encodedPath, 1, Int::plus)
                MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body>play-out</body></html>")
            }
            else -> null
        }
    }
}
