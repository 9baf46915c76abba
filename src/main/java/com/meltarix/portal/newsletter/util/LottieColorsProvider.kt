package com.meltarix.portal.newsletter.util

/**
 * Gives the newsletter module the app's animation colours.
 */
interface LottieColorsProvider {
    /**
     * Called again on every read of NewsletterWebViewModule.lottieColors.
     */
    fun getLottieColors(): LottieColors
}
