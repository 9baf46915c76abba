package com.meltarix.portal.mail.maillist

import com.meltarix.portal.featuretoggle.FeatureEnum
import com.meltarix.portal.featuretoggle.FeatureManager

/**
 * The per-account feature switches the mail list reads.
 */
class FeatureManagerModuleAdapter(private val featureManager: FeatureManager) {

    fun isNewsletterWebViewActivated(accountId: Long): Boolean =
        featureManager.isFeatureActivatedForAccount(accountId, FeatureEnum.NEWSLETTER_WEB_VIEW)
}
