package com.meltarix.portal.ui.maildetails.viewitem

/**
 * Whether the mail view shows its loading view, with an optional text (a string resource, 0 for
 * none).
 */
data class LoadingViewItem(val isLoading: Boolean, val messageResId: Int)
