package com.meltarix.portal.ui.maildetails

import com.meltarix.portal.android.mail.mailsync.response.SmartActionsLoadingState
import com.meltarix.portal.ui.maildetails.viewitem.MailViewItem

/** What the smart header above a smart mail shows. */
data class SmartHeaderFragmentData(
    val mailViewItem: MailViewItem,
    val onBoardingRequired: Boolean,
    val isFragmentVisible: Boolean,
    val smartActionsLoadingState: SmartActionsLoadingState
)
