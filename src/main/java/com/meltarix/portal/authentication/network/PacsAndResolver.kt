package com.meltarix.portal.authentication.network

import com.meltarix.portal.android.lib.rest.PacExposer

/**
 * The PAC (mobile context) the server sent for an account.
 */
data class PacsAndResolver(val pacExposer: PacExposer)
