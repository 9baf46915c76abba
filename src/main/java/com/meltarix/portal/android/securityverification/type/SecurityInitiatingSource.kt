package com.meltarix.portal.android.securityverification.type

/**
 * What opened the security verification screen.
 */
enum class SecurityInitiatingSource(val trackingName: String) {
    /**
     * trackingName appears in the label as source=push or source=prompt.
     */
    PUSH_NOTIFICATION("push"),
    PROMPT("prompt"),
}
