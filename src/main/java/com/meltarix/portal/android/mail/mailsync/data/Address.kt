package com.meltarix.portal.android.mail.mailsync.data

/**
 * A mail address with an optional display name. Without a [personal] name given, [address] may be
 * in the form `Name <user@example.com>` and the name is taken from it.
 */
class Address(address: String, personal: String?) {

    val address: String

    val personal: String?

    init {
        // The name is split off only when no personal name is passed. An explicit personal keeps
        // the address as given (trimmed), and an empty one becomes null.
        val match = if (personal == null) NAMED_ADDRESS.matchEntire(address.trim()) else null
        if (match != null) {
            this.address = match.groupValues[2].trim()
            this.personal = match.groupValues[1].trim().trim('"').trim().takeIf { it.isNotEmpty() }
        } else {
            this.address = address.trim()
            this.personal = personal?.takeIf { it.isNotEmpty() }
        }
    }

    /** The name to show: the display name, or the address when there is none. */
    fun toFriendly(): CharSequence? = personal ?: address.takeIf { it.isNotEmpty() }

    override fun toString(): String = if (personal != null) "\"$personal\" <$address>" else address

    companion object {
        private val NAMED_ADDRESS = Regex("^(.*)<([^>]+)>$")

        /** The addresses joined by ", ". */
        @JvmStatic
        fun toString(addresses: Array<Address>): String = addresses.joinToString(", ")
    }
}
