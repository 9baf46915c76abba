/*
 * Produces the three smart-inbox testimonials for onboarding from one of two fixed resource sets,
 * chosen by the appBrand value held since construction. The title and text of each entry are
 * loaded with getString on the stored Context from the unaliased R, while avatar IDs are plain Int
 * constants from MailR. The list is rebuilt on each invoke, so the strings follow the Context's
 * resources at call time.
 */
package com.meltarix.portal.trackandtrace.ui.onboarding

import android.content.Context
import de.web.mobile.android.mail.R
import com.meltarix.portal.mail.R as MailR

/**
 * Provides a list of [Testimony] structured with localized strings and resource IDs,
 * depending on the brand.
 */
internal class TestimonySmartInboxProvider(
    private val appBrand: Int,
    private val context: Context,
) : () -> List<Testimony> {
    /**
     * Equality with 1 selects the first set; every other appBrand value selects the second, with
     * no check and no error.
     */
    override fun invoke(): List<Testimony> =
        // brand 1 uses the WEB.DE resources, every other brand the GMX ones
        if (appBrand == 1) {
            // Positions 1, 2 and 3 use avatars 01, 05 and 04, in that order.
            listOf(
                Testimony(
                    title = context.getString(R.string.smart_inbox_onboarding_smart_inbox_testimonial_1_title_webde),
                    text = context.getString(R.string.smart_inbox_onboarding_smart_inbox_testimonial_1_text_webde),
                    avatarResId = MailR.drawable.ic_onboarding_avatar_01_webde,
                ),
                Testimony(
                    title = context.getString(R.string.smart_inbox_onboarding_smart_inbox_testimonial_2_title_webde),
                    text = context.getString(R.string.smart_inbox_onboarding_smart_inbox_testimonial_2_text_webde),
                    avatarResId = MailR.drawable.ic_onboarding_avatar_05_webde,
                ),
                Testimony(
                    title = context.getString(R.string.smart_inbox_onboarding_smart_inbox_testimonial_3_title_webde),
                    text = context.getString(R.string.smart_inbox_onboarding_smart_inbox_testimonial_3_text_webde),
                    avatarResId = MailR.drawable.ic_onboarding_avatar_04_webde,
                ),
            )
        } else {
            // This set shares the later avatars 05 and 04 but opens with 03 instead of 01, so
            // position 1 shows a different avatar number for each brand.
            listOf(
                Testimony(
                    title = context.getString(R.string.smart_inbox_onboarding_smart_inbox_testimonial_1_title_gmx),
                    text = context.getString(R.string.smart_inbox_onboarding_smart_inbox_testimonial_1_text_gmx),
                    avatarResId = MailR.drawable.ic_onboarding_avatar_03_gmx,
                ),
                Testimony(
                    title = context.getString(R.string.smart_inbox_onboarding_smart_inbox_testimonial_2_title_gmx),
                    text = context.getString(R.string.smart_inbox_onboarding_smart_inbox_testimonial_2_text_gmx),
                    avatarResId = MailR.drawable.ic_onboarding_avatar_05_gmx,
                ),
                Testimony(
                    title = context.getString(R.string.smart_inbox_onboarding_smart_inbox_testimonial_3_title_gmx),
                    text = context.getString(R.string.smart_inbox_onboarding_smart_inbox_testimonial_3_text_gmx),
                    avatarResId = MailR.drawable.ic_onboarding_avatar_04_gmx,
                ),
            )
        }
}
