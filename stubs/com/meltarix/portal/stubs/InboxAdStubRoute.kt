package com.meltarix.portal.stubs

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

import org.json.JSONArray
import org.json.JSONObject

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the inbox ad server (not the real ad server): answers each account's ads as they
 * were added (none unless a run or a test adds some). An ad is a JSON object named by the fields of
 * the app's InboxAdData (adUuid, positionInList, messageType, senderName, subject, contentUrl, ...).
 */
class InboxAdStubRoute : StubRoute {

    private val adsByAccount = ConcurrentHashMap<String, CopyOnWriteArrayList<JSONObject>>()

    fun addAd(accountUuid: String, ad: JSONObject) {
        adsByAccount.getOrPut(accountUuid) { CopyOnWriteArrayList() }.add(ad)
    }

    override fun handle(request: RecordedRequest): MockResponse? {
        val url = request.requestUrl?.takeIf { it.encodedPath == "/inbox-ads" } ?: return null
        val ads = JSONArray(adsByAccount[url.queryParameter("accountUuid")].orEmpty())
        return MockResponse().setHeader("Content-Type", "application/json").setBody(ads.toString())
    }
}
