package com.meltarix.portal.android.mail.account.data

/**
 * Thrown when an account is asked for that is not (or no longer) stored on the device.
 */
class AccountUnavailableException(message: String? = null) : Exception(message)
