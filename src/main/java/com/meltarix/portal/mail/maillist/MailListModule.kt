package com.meltarix.portal.mail.maillist

import android.content.Context

/**
 * The mail list module: holds what the app hands it at start, for the mail list screens to use.
 */
object MailListModule {

    lateinit var context: Context
        private set
    lateinit var adapter: MailListModuleAdapter
        private set
    lateinit var cocosConfig: CoCosConfigModuleAdapter
        private set
    lateinit var featureManagerAdapter: FeatureManagerModuleAdapter
        private set

    @JvmStatic
    fun init(
        context: Context,
        adapter: MailListModuleAdapter,
        cocosProvider: CoCosConfigModuleAdapter,
        featureManagerAdapter: FeatureManagerModuleAdapter
    ) {
        this.context = context.applicationContext
        this.adapter = adapter
        this.cocosConfig = cocosProvider
        this.featureManagerAdapter = featureManagerAdapter
    }
}
