package com.meltarix.portal.ui.maillist

import com.meltarix.portal.featuretoggle.FeatureEnum
import com.meltarix.portal.featuretoggle.FeatureManager
import com.meltarix.portal.mail.maillist.CoCosConfigModuleAdapter

/**
 * Answers the mail list module's config questions from the app's feature config.
 */
class CoCosConfigModuleAdapterImpl(private val featureManager: FeatureManager) : CoCosConfigModuleAdapter {

    /**
     * Goes to the feature manager on every call. Nothing is kept in this adapter.
     */
    override fun isNewsletterWebViewEnabled(): Boolean = featureManager.isFeatureEnabled(FeatureEnum.NEWSLETTER_WEB_VIEW)
}
