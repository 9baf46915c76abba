package com.meltarix.portal.android.lib.moduleintegrator.module

import com.meltarix.portal.android.lib.moduleintegrator.host.model.HostAccount

/**
 * Told when the user chooses an account; null stands for all accounts (the unified account).
 */
interface AccountUiEvents {
    /**
     * Null means all accounts, not a missing account; handle it before reading uuid or email.
     */
    fun onAccountSelected(hostAccount: HostAccount?)
}
