package com.meltarix.portal.manager

import android.content.Context

import com.meltarix.portal.network.interceptor.TrafficControlInterceptor.RequestType
import com.meltarix.portal.util.TimeProvider

/**
 * The traffic control state kept on the device: per request type, the waiting time the server
 * asked for and when that wait ends.
 */
class TrafficControlPreferencesWrapper(context: Context, private val timeProvider: TimeProvider) {

    /**
     * Keys are "<RequestType name>.waitingTime" and ".timeout", so renaming a request type loses
     * its stored state. With a timeout of 10000 and now 7000, the wait left is 3000; at 12000 it
     * is 0.
     */
    private val store = context.getSharedPreferences("traffic_control", Context.MODE_PRIVATE)

    /** The waiting time in milliseconds the server last asked for; 0 when none. */
    fun getWaitingTime(requestType: RequestType): Long = store.getLong("${requestType.name}.waitingTime", 0L)

    /** Milliseconds until the wait for this request type ends; 0 when it has ended. */
    fun periodUntilTrafficControlTimeOut(requestType: RequestType): Long =
        (store.getLong("${requestType.name}.timeout", 0L) - timeProvider.currentTimeMillis).coerceAtLeast(0L)
}
