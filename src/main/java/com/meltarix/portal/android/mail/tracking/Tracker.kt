package com.meltarix.portal.android.mail.tracking

import com.meltarix.portal.android.lib.moduleintegrator.host.model.HostTrackerSection

import org.json.JSONObject

/**
 * Sends tracking events through the tracking module. Events of an account are sent only when the
 * account is known and its user allowed tracking; account-independent events only when tracking
 * is allowed at all.
 */
class Tracker {

    @JvmOverloads
    fun callTracker(accountId: Long, section: HostTrackerSection, type: String? = null) {
        // An unknown account gives null, and the event is then dropped without notice.
        val accountInfo = TrackingModule.plugin.getTrackingAccountInfo(accountId) ?: return
        if (!accountInfo.trackingPermissions.isBrainTrackingAllowed) return
        TrackingModule.sendEvent(event(section, type).put("accountUuid", accountInfo.accountUuid))
    }

    @JvmOverloads
    fun callAccountIndependentTracker(section: HostTrackerSection, type: String? = null) {
        if (!TrackingModule.plugin.isTrackingAllowed) return
        TrackingModule.sendEvent(event(section, type))
    }

    private fun event(section: HostTrackerSection, type: String?): JSONObject {
        // Null and empty parts are left out. Section label "a" with type "b" gives "a&b", with no
        // type just "a", and with neither an empty label.
        val label = listOfNotNull(section.label, type).filter { it.isNotEmpty() }.joinToString("&")
        return JSONObject()
            .put("category", section.category)
            .put("action", section.action)
            .put("label", label)
    }
}
