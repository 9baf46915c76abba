/*
 * Returns the three tracking testimonials for onboarding, picked from two fixed resource sets by
 * the appBrand supplied at construction. Each entry pairs a title and text, read through the
 * stored Context from the unaliased R class, with an avatar ID from MailR. No result is kept, so
 * each invoke reads the six strings again and hands back a new list.
 */
package com.meltarix.portal.trackandtrace.ui.onboarding

import android.content.Context
import de.web.mobile.android.mail.R
import com.meltarix.portal.mail.R as MailR

/**
 * Provides a list of [Testimony] structured with localized strings and resource IDs,
 * depending on the brand.
 */
internal class TestimonyTrackingProvider(
    private val appBrand: Int,
    private val context: Context,
) : () -> List<Testimony> {
    /**
     * Only appBrand 1 gets the first set; any other integer silently gets the second.
     */
    override fun invoke(): List<Testimony> =
        // brand 1 uses the WEB.DE resources, every other brand the GMX ones
        if (appBrand == 1) {
            // Avatars by position are 02, 03 and 01.
            listOf(
                Testimony(
                    title = context.getString(R.string.smart_inbox_onboarding_tracking_testimonial_1_title_webde),
                    text = context.getString(R.string.smart_inbox_onboarding_tracking_testimonial_1_text_webde),
                    avatarResId = MailR.drawable.ic_onboarding_avatar_02_webde,
                ),
                Testimony(
                    title = context.getString(R.string.smart_inbox_onboarding_tracking_testimonial_2_title_webde),
                    text = context.getString(R.string.smart_inbox_onboarding_tracking_testimonial_2_text_webde),
                    avatarResId = MailR.drawable.ic_onboarding_avatar_03_webde,
                ),
                Testimony(
                    title = context.getString(R.string.smart_inbox_onboarding_tracking_testimonial_3_title_webde),
                    text = context.getString(R.string.smart_inbox_onboarding_tracking_testimonial_3_text_webde),
                    avatarResId = MailR.drawable.ic_onboarding_avatar_01_webde,
                ),
            )
        } else {
            // Avatars by position are 02, 01 and 03, so positions 2 and 3 swap relative to the
            // first set while position 1 matches.
            listOf(
                Testimony(
                    title = context.getString(R.string.smart_inbox_onboarding_tracking_testimonial_1_title_gmx),
                    text = context.getString(R.string.smart_inbox_onboarding_tracking_testimonial_1_text_gmx),
                    avatarResId = MailR.drawable.ic_onboarding_avatar_02_gmx,
                ),
                Testimony(
                    title = context.getString(R.string.smart_inbox_onboarding_tracking_testimonial_2_title_gmx),
                    text = context.getString(R.string.smart_inbox_onboarding_tracking_testimonial_2_text_gmx),
                    avatarResId = MailR.drawable.ic_onboarding_avatar_01_gmx,
                ),
                Testimony(
                    title = context.getString(R.string.smart_inbox_onboarding_tracking_testimonial_3_title_gmx),
                    text = context.getString(R.string.smart_inbox_onboarding_tracking_testimonial_3_text_gmx),
                    avatarResId = MailR.drawable.ic_onboarding_avatar_03_gmx,
                ),
            )
        }
}
