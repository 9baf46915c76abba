package com.meltarix.portal.ui.smartinbox

/**
 * One stored permission of an account.
 */
data class PermissionData(
    val type: PermissionType,
    val state: PermissionStatus
)
