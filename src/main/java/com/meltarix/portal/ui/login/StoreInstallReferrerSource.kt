package com.meltarix.portal.ui.login

/**
 * Stand-in for the app store's install referrer service (not the real service): every install
 * counts as an organic one.
 */
class StoreInstallReferrerSource : MailLoginAdapter.InstallReferrerSource {
    override fun getInstallReferrer(): String = "utm_source=store&utm_medium=organic&utm_campaign=organic"
}
