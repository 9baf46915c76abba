package com.meltarix.portal.android.mail.tracking

import org.json.JSONObject

/**
 * Reach measurement: sends one reach event each time the app comes to the foreground, that is
 * when the first of its activities starts.
 */
class ReachTracker {

    private var startedActivities = 0

    @Synchronized
    fun onActivityStart() {
        startedActivities++
        if (startedActivities == 1 && TrackingModule.plugin.isTrackingAllowed) {
            TrackingModule.sendReach(JSONObject().put("agofId", TrackingModule.agofId))
        }
    }

    @Synchronized
    fun onActivityStop() {
        // The count never drops below zero, so an unmatched stop cannot make the next start skip
        // its reach event.
        if (startedActivities > 0) startedActivities--
    }
}
