package com.meltarix.portal.trackandtrace.ui.onboarding

import androidx.annotation.DrawableRes

/**
 * One user quote on an onboarding page: its title, its text and the avatar beside it.
 */
data class Testimony(
    val title: String,
    val text: String,
    @DrawableRes val avatarResId: Int,
)
