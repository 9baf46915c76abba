package com.meltarix.portal.smartinbox

/**
 * The smart header a mail shows, from the smart folders it is in.
 */
enum class SmartHeaderType {
    IMPORTANT,
    NEWSLETTER,
    TNT,
    SOCIAL_MEDIA,
    CONTRACT,
    /**
     * For a mail in none of the smart folders above.
     */
    NONE
}
