package com.meltarix.portal.android.mail.mailsync.response

/**
 * The image of a promotion card in a mail's promotion data.
 */
data class PromotionImage(val image: String)
