package com.meltarix.portal.gradlemoduleadapter

import com.meltarix.portal.featuretoggle.FeatureEnum
import com.meltarix.portal.featuretoggle.FeatureManager

/**
 * What the NetID module asks the app: whether the NetID feature is switched on in the feature
 * config.
 */
class NetIdModuleAdapterImpl(private val featureManager: FeatureManager) {

    /**
     * Read on each access, so it follows the latest config; only the global flag, with no account
     * involved.
     */
    val isNetIdEnabled: Boolean
        get() = featureManager.isFeatureEnabled(FeatureEnum.NET_ID)
}
