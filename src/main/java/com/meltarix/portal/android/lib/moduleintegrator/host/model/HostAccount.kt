package com.meltarix.portal.android.lib.moduleintegrator.host.model

/**
 * An account as the host app hands it to a feature module.
 */
data class HostAccount(
    val uuid: String,
    val email: String
)
