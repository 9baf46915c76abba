package com.meltarix.portal.chimera.model.response

import org.json.JSONObject

/**
 * Builds the JSON messages that answer a page's call: {"id", "type": "resolve", "payload"} or
 * {"id", "type": "reject", "reason"}.
 */
object ResponseCreator {
    private const val KEY_ID = "id"
    private const val KEY_TYPE = "type"
    private const val KEY_PAYLOAD = "payload"
    private const val KEY_REASON = "reason"
    private const val TYPE_RESOLVE = "resolve"
    private const val TYPE_REJECT = "reject"

    /**
     * JSONObject.NULL keeps the key, whereas put with null would drop it. Example:
     * {"id":"7","type":"resolve","payload":null}.
     */
    @JvmStatic
    fun createVoidResponseResolvePayload(id: String): String =
        JSONObject()
            .put(KEY_ID, id)
            .put(KEY_TYPE, TYPE_RESOLVE)
            .put(KEY_PAYLOAD, JSONObject.NULL)
            .toString()

    /**
     * The reason is a plain string that JSONObject escapes, e.g.
     * {"id":"7","type":"reject","reason":"..."}.
     */
    @JvmStatic
    fun createResponseRejectPayload(id: String, reason: String): String =
        JSONObject()
            .put(KEY_ID, id)
            .put(KEY_TYPE, TYPE_REJECT)
            .put(KEY_REASON, reason)
            .toString()
}
