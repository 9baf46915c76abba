package com.meltarix.portal.ui.smartinbox

/**
 * The state of one permission: given (VALID), refused (DENIED) or not asked yet (UNKNOWN).
 */
enum class PermissionStatus {
    /**
     * Stored by name, so renaming a constant makes valueOf fail on values already stored.
     */
    VALID,
    DENIED,
    UNKNOWN
}
