/*
 * Looks up the connectivity service once, through the application context; the property then asks
 * it afresh on each read.
 */
package com.meltarix.portal.android.mail.operationqueue.helper

import android.content.Context
import android.net.ConnectivityManager

/**
 * Answers whether the device currently has a network connection.
 */
class ConnectivityManagerWrapper(context: Context) {

    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * No active network counts as not connected.
     */
    @Suppress("DEPRECATION")
    val isConnectedToInternet: Boolean
        get() = connectivityManager.activeNetworkInfo?.isConnected == true
}
