/*
 * Builds the three quality-optimizing testimonials for onboarding, choosing between two fixed sets
 * of string and avatar resources by the appBrand value given at construction. Titles and texts
 * come from one R class, and avatars come from the other, imported as MailR, so each resource must
 * exist in the class it is read from. Each invoke builds a new list and resolves the strings
 * through the held Context again.
 */
package com.meltarix.portal.trackandtrace.ui.onboarding

import android.content.Context
import de.web.mobile.android.mail.R
import com.meltarix.portal.mail.R as MailR

/**
 * Provides a list of [Testimony] structured with localized strings and resource IDs,
 * depending on the brand.
 */
internal class TestimonyOptimizationProvider(
    private val appBrand: Int,
    private val context: Context,
) : () -> List<Testimony> {
    /**
     * Only appBrand equal to 1 takes the first branch; 0, negatives and every other value fall to
     * the second set, so no brand value is rejected.
     */
    override fun invoke(): List<Testimony> =
        // brand 1 uses the WEB.DE resources, every other brand the GMX ones
        if (appBrand == 1) {
            // Entries keep testimonial order 1, 2, 3, and here they pair with avatars 03, 01 and
            // 05.
            listOf(
                Testimony(
                    title = context.getString(R.string.smart_inbox_onboarding_quality_testimonial_1_title_webde),
                    text = context.getString(R.string.smart_inbox_onboarding_quality_testimonial_1_text_webde),
                    avatarResId = MailR.drawable.ic_onboarding_avatar_03_webde,
                ),
                Testimony(
                    title = context.getString(R.string.smart_inbox_onboarding_quality_testimonial_2_title_webde),
                    text = context.getString(R.string.smart_inbox_onboarding_quality_testimonial_2_text_webde),
                    avatarResId = MailR.drawable.ic_onboarding_avatar_01_webde,
                ),
                Testimony(
                    title = context.getString(R.string.smart_inbox_onboarding_quality_testimonial_3_title_webde),
                    text = context.getString(R.string.smart_inbox_onboarding_quality_testimonial_3_text_webde),
                    avatarResId = MailR.drawable.ic_onboarding_avatar_05_webde,
                ),
            )
        } else {
            // Titles and texts match the first set by number, but avatars run 01, 03, 05, so the
            // avatar at a given position differs between the sets.
            listOf(
                Testimony(
                    title = context.getString(R.string.smart_inbox_onboarding_quality_testimonial_1_title_gmx),
                    text = context.getString(R.string.smart_inbox_onboarding_quality_testimonial_1_text_gmx),
                    avatarResId = MailR.drawable.ic_onboarding_avatar_01_gmx,
                ),
                Testimony(
                    title = context.getString(R.string.smart_inbox_onboarding_quality_testimonial_2_title_gmx),
                    text = context.getString(R.string.smart_inbox_onboarding_quality_testimonial_2_text_gmx),
                    avatarResId = MailR.drawable.ic_onboarding_avatar_03_gmx,
                ),
                Testimony(
                    title = context.getString(R.string.smart_inbox_onboarding_quality_testimonial_3_title_gmx),
                    text = context.getString(R.string.smart_inbox_onboarding_quality_testimonial_3_text_gmx),
                    avatarResId = MailR.drawable.ic_onboarding_avatar_05_gmx,
                ),
            )
        }
}
