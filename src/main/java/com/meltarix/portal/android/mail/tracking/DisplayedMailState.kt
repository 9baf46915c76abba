package com.meltarix.portal.android.mail.tracking

/**
 * The mail on screen and whether it was unread before it was shown.
 */
data class DisplayedMailState(val mailId: Long, val wasUnread: Boolean)
