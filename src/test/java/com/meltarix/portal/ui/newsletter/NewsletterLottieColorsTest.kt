package com.meltarix.portal.ui.newsletter

import android.graphics.Color

import androidx.core.content.ContextCompat

import com.meltarix.portal.newsletter.NewsletterWebViewModule

import de.web.mobile.android.mail.R

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NewsletterLottieColorsTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun color(id: Int) = ContextCompat.getColor(app, id)

    @Test
    fun moduleColoursAreTheAppResourcesUnlessASlotIsOverridden() {
        // The app's start handed the module its colours provider.
        val colors = NewsletterWebViewModule.lottieColors
        assertEquals(
            listOf(
                color(R.color.visualOutline), color(R.color.visualFill), color(R.color.elementsOutline),
                color(R.color.elementsShadow), color(R.color.elementsFill), color(R.color.elementsFillDetails),
            ),
            listOf(colors.visualOutline, colors.visualFill, colors.elementsOutline, colors.elementsShadow, colors.elementsFill, colors.elementsFillDetails),
        )

        val overridden = LooksLottieColors(app, visualFill = Color.MAGENTA)
        assertEquals(Color.MAGENTA, overridden.visualFill)
        assertEquals(color(R.color.visualOutline), overridden.visualOutline)
        assertEquals(color(R.color.elementsFillDetails), overridden.elementsFillDetails)
    }
}
