/*
 * Checks that each onboarding testimony provider returns the three title, text and avatar entries
 * for brand 1 and for any other brand number, and that each permission type chooses its
 * placeholder drawable. Expected values are looked up by resource name, built from the topic, the
 * position and a brand suffix. The test therefore fails on a missing resource as well as on a
 * wrong one. Every avatar and placeholder is also loaded as a drawable to prove that it resolves.
 */
package com.meltarix.portal.trackandtrace.ui.onboarding

import androidx.core.content.ContextCompat

import com.meltarix.portal.ui.smartinbox.PermissionData
import com.meltarix.portal.ui.smartinbox.PermissionStatus
import com.meltarix.portal.ui.smartinbox.PermissionType

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OnboardingContentTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * getIdentifier returns 0 for an unknown name; the assertion turns that into a failure naming
     * the missing type and name instead of a later lookup error.
     */
    private fun id(name: String, type: String): Int =
        app.resources.getIdentifier(name, type, app.packageName).also { assertNotEquals("missing $type/$name", 0, it) }

    /** The three testimonies of [topic] for [brand] (1 = first brand, 2 = any other), with the avatars by number. */
    private fun expected(topic: String, brand: Int, avatars: List<String>): List<Testimony> {
        // Brand 1 takes the first suffix and any other number the second, which is why the test
        // calls each provider with 0 for the second brand.
        val suffix = if (brand == 1) "webde" else "gmx"
        // The avatar list gives the testimony positions in order: for the quality topic and brand
        // 1, ["03", "01", "05"] makes testimony 1 use avatar 03, testimony 2 avatar 01 and
        // testimony 3 avatar 05.
        return avatars.mapIndexed { index, avatar ->
            val n = index + 1
            Testimony(
                title = app.getString(id("smart_inbox_onboarding_${topic}_testimonial_${n}_title_$suffix", "string")),
                text = app.getString(id("smart_inbox_onboarding_${topic}_testimonial_${n}_text_$suffix", "string")),
                avatarResId = id("ic_onboarding_avatar_${avatar}_$suffix", "drawable"),
            )
        }
    }

    @Test
    fun eachProviderGivesItsThreeTestimoniesPerBrand() {
        // Each case holds the provider as a function of the brand number, the topic as it appears
        // in resource names, and the avatar numbers for brand 1 and then for the other brand.
        val cases = listOf(
            Triple({ b: Int -> TestimonyOptimizationProvider(b, app)() }, "quality", listOf(listOf("03", "01", "05"), listOf("01", "03", "05"))),
            Triple({ b: Int -> TestimonySmartAdsProvider(b, app)() }, "smart_ads", listOf(listOf("05", "04", "02"), listOf("05", "04", "02"))),
            Triple({ b: Int -> TestimonySmartInboxProvider(b, app)() }, "smart_inbox", listOf(listOf("01", "05", "04"), listOf("03", "05", "04"))),
            Triple({ b: Int -> TestimonyTrackingProvider(b, app)() }, "tracking", listOf(listOf("02", "03", "01"), listOf("02", "01", "03"))),
        )
        for ((provider, topic, avatars) in cases) {
            assertEquals(topic, expected(topic, 1, avatars[0]), provider(1))
            // any other brand number gets the second brand's content
            assertEquals(topic, expected(topic, 2, avatars[1]), provider(0))
            // The avatar ids could match and still not load, so every returned drawable is
            // resolved through the app's resources.
            for (testimony in provider(1) + provider(0)) {
                assertNotNull(ContextCompat.getDrawable(app, testimony.avatarResId))
            }
        }
    }

    @Test
    fun placeholderImagePerPermissionType() {
        val expected = mapOf(
            PermissionType.SI_SMART_INBOX to "onboarding_visual_smart_inbox",
            PermissionType.SI_TRACK_AND_TRACE to "onboarding_visual_track_and_trace",
            PermissionType.SI_MANUAL to "onboarding_visual_quality_optimizing",
            PermissionType.SI_INTEREST_BASED_ADS to "onboarding_visual_smart_ad",
        )
        for ((type, name) in expected) {
            // The status is the first enum entry, because only the permission type is expected to
            // choose the image.
            val res = OnboardingVideoPlaceholderRes(PermissionData(type, PermissionStatus.entries.first()))()
            assertEquals(type.name, id(name, "drawable"), res)
            assertNotNull(ContextCompat.getDrawable(app, res))
        }
    }
}
