package com.meltarix.portal.mail.maillist

/**
 * The global feature config (CoCos) values the mail list reads.
 */
interface CoCosConfigModuleAdapter {
    /** Whether the config offers newsletters as web pages at all. */
    fun isNewsletterWebViewEnabled(): Boolean
}
