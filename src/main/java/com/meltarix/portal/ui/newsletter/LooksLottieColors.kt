/*
 * Provides the six colours of a Lottie animation from the app's colour resources, so a caller can
 * build a LottieColors with only a Context and override any single colour by a named argument.
 */
package com.meltarix.portal.ui.newsletter

import android.content.Context

import androidx.core.content.res.ResourcesCompat

import com.meltarix.portal.newsletter.util.LottieColors

import de.web.mobile.android.mail.R

/**
 * Each default is read once, at construction, through ResourcesCompat with a null theme, so theme
 * attributes are not applied. The six values go to LottieColors by position, so their order here
 * must match the parent's parameter order.
 */
internal class LooksLottieColors(
    val context: Context,
    visualOutline: Int = ResourcesCompat.getColor(context.resources, R.color.visualOutline, null),
    visualFill: Int = ResourcesCompat.getColor(context.resources, R.color.visualFill, null),
    elementsOutline: Int = ResourcesCompat.getColor(context.resources, R.color.elementsOutline, null),
    elementsShadow: Int = ResourcesCompat.getColor(context.resources, R.color.elementsShadow, null),
    elementsFill: Int = ResourcesCompat.getColor(context.resources, R.color.elementsFill, null),
    elementsFillDetails: Int = ResourcesCompat.getColor(context.resources, R.color.elementsFillDetails, null)
) : LottieColors(visualOutline, visualFill, elementsOutline, elementsShadow, elementsFill, elementsFillDetails)
