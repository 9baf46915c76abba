package com.meltarix.portal.android.mail.tracking

/**
 * Implemented by a list adapter whose items VisibleItemTracker follows: the uuid of the item at a
 * position, empty for items that are not tracked.
 */
interface ItemUuidCallback {
    /**
     * Return an empty string, without throwing, for a position whose item is not tracked.
     */
    fun getItemUuid(position: Int): String
}
