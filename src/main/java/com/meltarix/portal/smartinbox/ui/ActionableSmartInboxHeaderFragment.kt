package com.meltarix.portal.smartinbox.ui

import android.view.View

import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.ui.smartinbox.PermissionData
import com.meltarix.portal.ui.smartinbox.PermissionStatus
import com.meltarix.portal.ui.smartinbox.PermissionType

/**
 * A smart inbox header that, while the smart inbox permission is missing, offers to give it.
 */
class ActionableSmartInboxHeaderFragment : SmartInboxHeaderFragment() {

    /**
     * Injects as this subclass, so the members it declares itself are filled as well.
     */
    override fun inject() {
        ComponentProvider.getApplicationComponent().inject(this)
    }

    override fun onPermissionState(isPermissionGiven: Boolean) {
        super.onPermissionState(isPermissionGiven)
        actionButton.visibility = if (isPermissionGiven) View.GONE else View.VISIBLE
        // Set again on every state change; each call replaces the previous listener, so a click
        // writes once.
        actionButton.setOnClickListener {
            val component = ComponentProvider.getApplicationComponent()
            // Without a stored account for accountId, the click does nothing.
            val account = component.preferences.getAccount(accountId) ?: return@setOnClickListener
            component.smartInboxPermissionStore.writePermission(
                account.uuid,
                PermissionData(PermissionType.SI_SMART_INBOX, PermissionStatus.VALID)
            )
            // Asks again, so the new state is posted and the button hides itself through
            // onPermissionState.
            viewModel.checkSIPermission(accountId)
        }
    }
}
