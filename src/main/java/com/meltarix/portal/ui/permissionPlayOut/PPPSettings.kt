package com.meltarix.portal.ui.permissionPlayOut

import java.io.Serializable

/**
 * The play-out settings for one account: whether to show the layer, the page it shows, whether it
 * is forced (blocking until answered), which permission it forces and after how many milliseconds
 * its close button appears.
 */
data class PPPSettings(
    val showLayer: Boolean,
    val url: String,
    val forceMode: Boolean,
    val forcePermissionLayer: String,
    val closeButtonDelay: Long
) : Serializable
