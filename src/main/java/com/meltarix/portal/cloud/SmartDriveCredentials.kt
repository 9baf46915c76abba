package com.meltarix.portal.cloud

import android.accounts.Account

/** The account data that the cloud app needs to act for the mail account. */
data class SmartDriveCredentials(
    val accountUuid: String,
    val androidAccount: Account?,
    val mobileContextEndpoint: String?
)
