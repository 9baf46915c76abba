package com.meltarix.portal.android.mail.tracking.helper

import android.content.Context

import java.util.UUID

/**
 * The installation's user agent id: a random id made once and kept on the device.
 */
class UserAgentIdProvider(context: Context) {

    private val store = context.getSharedPreferences("user_agent_id", Context.MODE_PRIVATE)

    /**
     * The first call makes and stores the id. apply writes in the background, and later calls read
     * the stored value.
     */
    fun getUserAgentId(): String =
        store.getString(KEY_ID, null) ?: UUID.randomUUID().toString().also { store.edit().putString(KEY_ID, it).apply() }

    private companion object {
        const val KEY_ID = "id"
    }
}
