package com.meltarix.portal.ui.smartinbox

/**
 * The permissions a user gives for the smart inbox features.
 */
enum class PermissionType {
    /**
     * The name is part of the stored key; renaming a constant orphans what was stored under it.
     */
    SI_SMART_INBOX,
    SI_TRACK_AND_TRACE,
    SI_MANUAL,
    SI_INTEREST_BASED_ADS
}
