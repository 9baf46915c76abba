package com.meltarix.portal.network.modulecommunicators

/**
 * The account settings kept on the server, by their name there.
 */
enum class Setting(val key: String) {
    /**
     * The key goes into the request path, so it must match the server's name exactly.
     */
    OneInboxActive("oneInboxActive"),
}
