package com.meltarix.portal.model

/**
 * Icon addresses of a trusted sender: the seal and the brand logo.
 */
data class TrustedIconUrl(val sealUrl: String?, val brandUrl: String?)
