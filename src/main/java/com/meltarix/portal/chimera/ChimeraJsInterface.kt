package com.meltarix.portal.chimera

import android.webkit.JavascriptInterface
import android.webkit.WebView

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

/**
 * The object a WebView exposes to its page as [JS_INTERFACE_NAME]. The page sends one JSON message
 * per call: {"id", "interface", "version", "method", "parameters"}; the call goes to the listener's
 * interface of that name and version, which answers through [JSInterfaceListener.postMessageJsCall].
 */
class ChimeraJsInterface(private val listener: JSInterfaceListener) {

    /**
     * Called on a WebView background thread, not the main thread.
     */
    @JavascriptInterface
    fun postMessage(message: String) {
        try {
            val json = JSONObject(message)
            // id, interface and method are required. A missing one throws JSONException, and the
            // call is dropped.
            val id = json.getString(KEY_ID)
            val interfaceName = json.getString(KEY_INTERFACE)
            // Unlike the other keys, the version may be missing without an exception.
            val version = json.optString(KEY_VERSION)
            val methodName = json.getString(KEY_METHOD)
            // Missing or non-object parameters become an empty map.
            val parameters = json.optJSONObject(KEY_PARAMETERS)?.toMap() ?: emptyMap()

            // Several interfaces may share a name and version; the first one in the list wins.
            val target = listener.getSupportedInterfaceList()
                .firstOrNull { it.name == interfaceName && it.version == version }
            if (target == null) {
                // The page gets no answer for an unknown interface.
                Timber.w("No interface %s %s for call %s", interfaceName, version, id)
                return
            }
            target.callMethod(id, methodName, parameters)
        } catch (e: JSONException) {
            // Malformed messages are reported and then dropped, and the page gets no reply.
            listener.submitExceptionToSentry(e)
        }
    }

    /**
     * JSON null becomes Kotlin null. Nested objects and arrays stay JSONObject and JSONArray.
     */
    private fun JSONObject.toMap(): Map<String, Any?> =
        keys().asSequence().associateWith { key -> opt(key).takeUnless { it == JSONObject.NULL } }

    /**
     * The app side of one WebView: the interfaces it offers and the way back to the page.
     */
    abstract class JSInterfaceListener(private val webView: WebView) {

        abstract fun getSupportedInterfaceList(): List<CallMethodJsInterface>

        abstract fun submitExceptionToSentry(throwable: Throwable)

        /** Posts the JSON message to the page's window, on the WebView's thread. */
        fun postMessageJsCall(message: String) {
            // post moves the call to the WebView's thread, since postMessage runs on a background
            // thread.
            webView.post {
                // message is pasted in as a JavaScript expression, so it must be valid JSON, e.g.
                // from ResponseCreator. '*' allows any target origin.
                webView.evaluateJavascript("window.postMessage($message, '*');", null)
            }
        }
    }

    companion object {
        /**
         * The page reaches this object by this name, so the WebView must register it under the
         * same name.
         */
        const val JS_INTERFACE_NAME = "ChimeraJsInterface"
        private const val KEY_ID = "id"
        private const val KEY_INTERFACE = "interface"
        private const val KEY_VERSION = "version"
        private const val KEY_METHOD = "method"
        private const val KEY_PARAMETERS = "parameters"
    }
}
