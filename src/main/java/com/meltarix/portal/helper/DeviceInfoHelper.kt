package com.meltarix.portal.helper

import android.content.Context

/**
 * Facts about the device the screens are laid out for.
 */
class DeviceInfoHelper(private val context: Context) {

    /** True on screens at least 600dp wide in their smallest dimension. */
    val isTablet: Boolean
        get() = context.resources.configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP

    private companion object {
        /**
         * Compared with smallestScreenWidthDp, which does not change on rotation, so a device
         * counts as a tablet in both orientations.
         */
        const val TABLET_MIN_WIDTH_DP = 600
    }
}
