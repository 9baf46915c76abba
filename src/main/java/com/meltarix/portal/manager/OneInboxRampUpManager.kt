package com.meltarix.portal.manager

import com.meltarix.portal.featuretoggle.FeatureEnum
import com.meltarix.portal.featuretoggle.FeatureManager

/**
 * Decides whether One Inbox is rolled out to an account, from the feature config's ramp-up flag.
 */
class OneInboxRampUpManager(private val featureManager: FeatureManager) {

    /**
     * The flag is global: every account gets the same answer, whatever uuid is passed.
     */
    @Suppress("UNUSED_PARAMETER")
    fun isOneInboxAvailableByCocos(accountUuid: String): Boolean =
        featureManager.isFeatureEnabled(FeatureEnum.ONE_INBOX_RAMP_UP)
}
