package com.meltarix.portal.ui.newsletter

import android.content.Context

import com.meltarix.portal.newsletter.util.LottieColors
import com.meltarix.portal.newsletter.util.LottieColorsProvider

/**
 * The app's animation colours for the newsletter module: its colour resources, via LooksLottieColors.
 */
class LottieColorsProviderImpl(private val context: Context) : LottieColorsProvider {
    /**
     * Each call builds a new LooksLottieColors from the given context.
     */
    override fun getLottieColors(): LottieColors = LooksLottieColors(context)
}
