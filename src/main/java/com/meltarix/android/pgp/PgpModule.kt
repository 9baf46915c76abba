package com.meltarix.android.pgp

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * The PGP module: decrypts mails with the account's secret key and keeps the public keys the user
 * imported. [init] hands it the app's context and plugin, which it keeps for its own code.
 */
object PgpModule {

    lateinit var context: Context
        private set

    lateinit var plugin: PgpModulePlugin
        private set

    /**
     * These passwords live only in memory, are lost when the process ends, and are cleared on
     * every init.
     */
    private val savedPasswords = ConcurrentHashMap<Long, String>()

    @JvmStatic
    fun init(context: Context, plugin: PgpModulePlugin) {
        // Only the application context is kept, so this object holds no activity.
        this.context = context.applicationContext
        this.plugin = plugin
        // Until init runs, keyStore is unset and reading it throws.
        keyStore = PgpKeyStore(File(context.filesDir, "pgp"))
        savedPasswords.clear()
    }

    lateinit var keyStore: PgpKeyStore
        private set

    /** The PGP password the user chose to keep for the account during this run, if any. */
    fun getSavedPassword(accountId: Long): String? = savedPasswords[accountId]

    fun savePassword(accountId: Long, password: String) {
        savedPasswords[accountId] = password
    }

    /**
     * Decrypts [armoredMessage] with the account's secret key, unlocked by [password], and checks
     * its signature against the imported public keys.
     */
    @Throws(PgpDecryptionException::class)
    fun decrypt(accountId: Long, armoredMessage: String, password: String): PgpDecryptionResult {
        // Without a secret ring, this fails with NO_SECRET_KEY before any parsing.
        val secretKeyRing = plugin.getSecretKeyRing(accountId)
            ?: throw PgpDecryptionException(PgpDecryptionException.Reason.NO_SECRET_KEY)
        return PgpDecryptor.decrypt(
            armoredMessage,
            secretKeyRing,
            password.toCharArray(),
            keyStore.getPublicKeyRings(accountId)
        )
    }
}
