package com.meltarix.portal.android.mail.account.data

/**
 * The brands an account can belong to. [value] is the brand's name in the login and server
 * answers, [number] the brand number the account store keeps, [userVisibleStr] the name shown to
 * the user.
 */
enum class AccountBrand(val value: String, val number: Int, val userVisibleStr: String) {
    /**
     * number is what the account store keeps; changing one makes stored accounts read back with a
     * different brand.
     */
    WEBDE("webde", 1, "Web Mail"),
    GMX("gmx", 2, "Mail Service"),
    GMXNET("gmx_net", 4, "Mail Service Net"),
    /**
     * Skipped by both lookups, so it comes only as the fallback; its userVisibleStr is empty.
     */
    UNKNOWN("unknown", 0, "");

    companion object {
        /** The brand whose [value] equals [brand], ignoring case; UNKNOWN for any other text. */
        @JvmStatic
        fun getFromString(brand: String?): AccountBrand =
            entries.firstOrNull { it != UNKNOWN && it.value.equals(brand, ignoreCase = true) } ?: UNKNOWN

        /** The brand with the stored brand [number]; UNKNOWN for any other number. */
        @JvmStatic
        fun getFromNumber(number: Int): AccountBrand =
            entries.firstOrNull { it != UNKNOWN && it.number == number } ?: UNKNOWN
    }
}
