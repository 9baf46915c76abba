package com.meltarix.portal.smartinbox.newsletter.teaser

import com.meltarix.portal.account.Preferences
import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.smartinbox.ui.SmartInboxHeaderFragment

import de.web.mobile.android.mail.R

import javax.inject.Inject

/**
 * The header of the newsletter category: names the account whose newsletters are listed, and a
 * click on it records the smart header as the origin of the newsletter views opened next.
 */
class NewsletterTeaserSmartViewFragment : SmartInboxHeaderFragment() {

    @Inject
    lateinit var preferences: Preferences

    override fun inject() {
        ComponentProvider.getApplicationComponent().inject(this)
    }

    override fun onPermissionState(isPermissionGiven: Boolean) {
        // Without permission or a known account, the base header text is shown instead.
        val account = preferences.getAccount(accountId)
        if (isPermissionGiven && account != null) {
            headerText.text = getString(R.string.smart_inbox_newsletter_teaser, account.email)
        } else {
            super.onPermissionState(isPermissionGiven)
        }
    }

    override fun onHeaderClicked() {
        // The origin set here labels the events of the newsletter views opened afterwards.
        newsletterOriginTracker.origin = ORIGIN_SMART_HEADER
    }

    companion object {
        const val ORIGIN_SMART_HEADER = "smartheader"
    }
}
