package com.meltarix.portal.consents

import android.content.Context

/**
 * The user's tracking consent, kept on the device; tracking is allowed until the user objects.
 */
class ConsentStatusProvider(context: Context) {

    private val store = context.getSharedPreferences("consents", Context.MODE_PRIVATE)

    /**
     * The default is true: when nothing is stored, the user has not objected.
     */
    val isTrackingAllowed: Boolean
        get() = store.getBoolean(KEY_TRACKING, true)

    fun setTrackingAllowed(allowed: Boolean) {
        // apply() writes in the background, but the next read already sees the new value.
        store.edit().putBoolean(KEY_TRACKING, allowed).apply()
    }

    private companion object {
        const val KEY_TRACKING = "tracking_allowed"
    }
}
