/*
 * Supplies the three smart-ads testimonials shown during onboarding, picking one of two hard-coded
 * resource sets by the appBrand passed in. Strings are looked up through the R class imported
 * without an alias, and avatar drawables through the one aliased as MailR; the two are not
 * interchangeable. Nothing is cached: every invoke calls getString six times on the held Context
 * and returns a fresh list.
 */
package com.meltarix.portal.trackandtrace.ui.onboarding

import android.content.Context
import de.web.mobile.android.mail.R
import com.meltarix.portal.mail.R as MailR

/**
 * Provides a list of [Testimony] structured with localized strings and resource IDs,
 * depending on the brand.
 */
internal class TestimonySmartAdsProvider(
    private val appBrand: Int,
    private val context: Context,
) : () -> List<Testimony> {
    /**
     * The choice is a plain equality test against 1, so any other integer yields the second set
     * rather than an error.
     */
    override fun invoke(): List<Testimony> =
        // brand 1 uses the WEB.DE resources, every other brand the GMX ones
        if (appBrand == 1) {
            // Avatars for positions 1 to 3 are 05, 04 and 02.
            listOf(
                Testimony(
                    title = context.getString(R.string.smart_inbox_onboarding_smart_ads_testimonial_1_title_webde),
                    text = context.getString(R.string.smart_inbox_onboarding_smart_ads_testimonial_1_text_webde),
                    avatarResId = MailR.drawable.ic_onboarding_avatar_05_webde,
                ),
                Testimony(
                    title = context.getString(R.string.smart_inbox_onboarding_smart_ads_testimonial_2_title_webde),
                    text = context.getString(R.string.smart_inbox_onboarding_smart_ads_testimonial_2_text_webde),
                    avatarResId = MailR.drawable.ic_onboarding_avatar_04_webde,
                ),
                Testimony(
                    title = context.getString(R.string.smart_inbox_onboarding_smart_ads_testimonial_3_title_webde),
                    text = context.getString(R.string.smart_inbox_onboarding_smart_ads_testimonial_3_text_webde),
                    avatarResId = MailR.drawable.ic_onboarding_avatar_02_webde,
                ),
            )
        } else {
            // This set repeats the avatar numbering 05, 04, 02 of the first set, so between
            // branches only the ending of each resource name changes.
            listOf(
                Testimony(
                    title = context.getString(R.string.smart_inbox_onboarding_smart_ads_testimonial_1_title_gmx),
                    text = context.getString(R.string.smart_inbox_onboarding_smart_ads_testimonial_1_text_gmx),
                    avatarResId = MailR.drawable.ic_onboarding_avatar_05_gmx,
                ),
                Testimony(
                    title = context.getString(R.string.smart_inbox_onboarding_smart_ads_testimonial_2_title_gmx),
                    text = context.getString(R.string.smart_inbox_onboarding_smart_ads_testimonial_2_text_gmx),
                    avatarResId = MailR.drawable.ic_onboarding_avatar_04_gmx,
                ),
                Testimony(
                    title = context.getString(R.string.smart_inbox_onboarding_smart_ads_testimonial_3_title_gmx),
                    text = context.getString(R.string.smart_inbox_onboarding_smart_ads_testimonial_3_text_gmx),
                    avatarResId = MailR.drawable.ic_onboarding_avatar_02_gmx,
                ),
            )
        }
}
