package com.meltarix.portal.newsletter

import android.content.Context

import com.meltarix.portal.newsletter.util.LottieColors
import com.meltarix.portal.newsletter.util.LottieColorsProvider

/**
 * Entry point of the newsletter web view module: init keeps what the app hands over.
 */
object NewsletterWebViewModule {

    /**
     * These are lateinit: reading one before init throws.
     */
    lateinit var context: Context
        private set
    lateinit var adapter: NewsletterWebViewAdapter
        private set
    lateinit var lottieColorsProvider: LottieColorsProvider
        private set

    fun init(context: Context, adapter: NewsletterWebViewAdapter, lottieColorsProvider: LottieColorsProvider) {
        // Only the application context is kept, so no activity outlives its screen through this
        // object.
        this.context = context.applicationContext
        this.adapter = adapter
        this.lottieColorsProvider = lottieColorsProvider
    }

    /** The colours the newsletter screen draws its animations with. */
    val lottieColors: LottieColors
        get() = lottieColorsProvider.getLottieColors()
}
