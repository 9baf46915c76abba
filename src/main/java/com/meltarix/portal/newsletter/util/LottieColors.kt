package com.meltarix.portal.newsletter.util

/**
 * The colours the newsletter screen's Lottie animations are drawn with, one per animation slot.
 */
open class LottieColors(
    val visualOutline: Int,
    val visualFill: Int,
    val elementsOutline: Int,
    val elementsShadow: Int,
    val elementsFill: Int,
    val elementsFillDetails: Int,
)
