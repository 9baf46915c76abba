package com.meltarix.portal.tracking

import com.meltarix.portal.account.Preferences
import com.meltarix.portal.android.mail.tracking.TrackingAccountInfo
import com.meltarix.portal.android.mail.tracking.TrackingPermissions
import com.meltarix.portal.consents.ConsentStatusProvider

/**
 * What the tracking module asks the app: the stored accounts and the user's tracking consent.
 */
class TrackingModulePlugin(
    private val preferences: Preferences,
    private val consentStatusProvider: ConsentStatusProvider,
) {

    /**
     * Read from the consent provider on every access, so a consent change counts at once.
     */
    val isTrackingAllowed: Boolean
        get() = consentStatusProvider.isTrackingAllowed

    /** Null when no account with this id is stored. */
    fun getTrackingAccountInfo(accountId: Long): TrackingAccountInfo? =
        preferences.getAccount(accountId)?.let {
            // The flag mirrors the general tracking consent at the moment of this call.
            TrackingAccountInfo(it.uuid, TrackingPermissions(isBrainTrackingAllowed = isTrackingAllowed))
        }
}
