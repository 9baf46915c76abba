/*
 * Reports the network type and screen orientation as fixed lowercase strings. The network comes
 * from the wrapper's connectivity check followed by the active network's transports, and the
 * orientation from the current configuration.
 */
package com.meltarix.portal.ads

import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import com.meltarix.portal.android.mail.operationqueue.helper.ConnectivityManagerWrapper

/**
 * The device values that targeted content is chosen by: network type and screen orientation.
 */
class DeviceTargetingHelper(
    private val context: Context,
    private val connectivityManagerWrapper: ConnectivityManagerWrapper,
) {

    /** "wifi", "mobile", "other" or, without a connection, "offline". */
    fun getActiveNetworkName(): String {
        // The wrapper alone decides "offline"; a connected device whose active network has no
        // capabilities reports "other".
        if (!connectivityManagerWrapper.isConnectedToInternet) return "offline"
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        return when {
            capabilities == null -> "other"
            // Wi-Fi is tested first, so a network with both transports reports "wifi".
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            else -> "other"
        }
    }

    /** "landscape" or "portrait". */
    fun getOrientation(): String =
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
}
