package com.meltarix.portal.ui.maildetails.viewitem

import androidx.annotation.StringRes

/** Shown instead of the body when decrypting the mail failed; [messageRes] says why. */
data class DecryptionErrorViewItem(
    @StringRes val messageRes: Int
)
