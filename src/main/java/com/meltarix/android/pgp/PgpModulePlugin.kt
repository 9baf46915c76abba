package com.meltarix.android.pgp

/** What the PGP module needs from the app. */
interface PgpModulePlugin {
    /**
     * The account's OpenPGP secret key ring, ASCII armoured and protected by the account's PGP
     * password, or null when the account has none.
     */
    fun getSecretKeyRing(accountId: Long): String?
}
