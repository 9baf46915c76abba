package com.meltarix.portal.ui.permissionPlayOut

/**
 * What the logic fragment needs to show the play-out layer for an account.
 */
data class PPPDialogInfoWrapper(
    val pppSettings: PPPSettings,
    val accountId: Long,
    val accountUuid: String,
    val usecase: Usecase
)
