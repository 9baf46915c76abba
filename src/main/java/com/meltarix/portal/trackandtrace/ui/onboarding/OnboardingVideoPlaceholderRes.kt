/*
 * Picks the drawable ID for an onboarding placeholder from the wrapped permission's type, reading
 * that type again on each invoke; as a () -> Int, an instance can be passed wherever a function
 * returning a resource ID is expected.
 */
package com.meltarix.portal.trackandtrace.ui.onboarding

import com.meltarix.portal.mail.R
import com.meltarix.portal.ui.smartinbox.PermissionData
import com.meltarix.portal.ui.smartinbox.PermissionType

/**
 * Maps the type of a [PermissionData] to the placeholder image of its onboarding video.
 */
internal class OnboardingVideoPlaceholderRes(
    private val smartInboxPermission: PermissionData,
) : () -> Int {
    /**
     * With no else branch, every PermissionType value needs a branch here, or compilation fails.
     */
    override fun invoke(): Int =
        when (smartInboxPermission.type) {
            PermissionType.SI_SMART_INBOX -> R.drawable.onboarding_visual_smart_inbox
            PermissionType.SI_TRACK_AND_TRACE -> R.drawable.onboarding_visual_track_and_trace
            PermissionType.SI_MANUAL -> R.drawable.onboarding_visual_quality_optimizing
            PermissionType.SI_INTEREST_BASED_ADS -> R.drawable.onboarding_visual_smart_ad
        }
}
