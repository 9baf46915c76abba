package com.meltarix.portal.ui.smartinbox

import android.content.Context

/**
 * Keeps the smart inbox permissions of each account on the device.
 */
class SmartInboxPermissionStore(context: Context) {

    private val prefs = context.getSharedPreferences("smart_inbox_permissions", Context.MODE_PRIVATE)

    /**
     * The stored permission of this type for the account, or null when none was ever stored.
     */
    fun readPermission(accountUuid: String, type: PermissionType): PermissionData? {
        val state = prefs.getString(key(accountUuid, type), null) ?: return null
        // valueOf throws IllegalArgumentException for a stored name that is no longer a
        // PermissionStatus constant.
        return PermissionData(type, PermissionStatus.valueOf(state))
    }

    fun writePermission(accountUuid: String, permissionData: PermissionData) {
        // apply writes to disk later, but a readPermission right after already sees the new value.
        prefs.edit().putString(key(accountUuid, permissionData.type), permissionData.state.name).apply()
    }

    /**
     * A newsletter mail shows the smart inbox teaser as long as the account has not given the
     * smart inbox permission.
     */
    fun shouldShowSmartInboxTeaserForNewsletterMail(accountUuid: String): Boolean =
        readPermission(accountUuid, PermissionType.SI_SMART_INBOX)?.state != PermissionStatus.VALID

    /**
     * For example, "abc" and SI_SMART_INBOX give the key "abc.SI_SMART_INBOX".
     */
    private fun key(accountUuid: String, type: PermissionType) = "$accountUuid.${type.name}"
}
