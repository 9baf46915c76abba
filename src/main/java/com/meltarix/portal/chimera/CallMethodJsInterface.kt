package com.meltarix.portal.chimera

/**
 * One interface that a web page can call through ChimeraJsInterface, chosen by its name and
 * version.
 */
abstract class CallMethodJsInterface(val name: String, val version: String) {
    /**
     * id is the page's call id. The answer must carry it, e.g. via ResponseCreator, so the page
     * can match it.
     */
    abstract fun callMethod(id: String, methodName: String, parameters: Map<String, Any?>)
}
