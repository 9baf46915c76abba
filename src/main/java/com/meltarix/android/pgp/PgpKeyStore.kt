package com.meltarix.android.pgp

import java.io.ByteArrayInputStream
import java.io.File
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator
import org.bouncycastle.util.encoders.Hex

/** The public keys each account imported, kept as one key ring file per account in [directory]. */
class PgpKeyStore(private val directory: File) {

    private val fingerprintCalculator = BcKeyFingerprintCalculator()

    @Synchronized
    fun getPublicKeyRings(accountId: Long): PGPPublicKeyRingCollection? {
        val file = fileOf(accountId)
        // Null means the account never imported a key. A file that exists but cannot be parsed
        // throws here.
        if (!file.exists()) return null
        return file.inputStream().use { PGPPublicKeyRingCollection(it, fingerprintCalculator) }
    }

    /**
     * Imports the public keys of [keyData] (armoured or binary) for the account, replacing keys
     * already held under the same id. Returns the imported key rings; none when the data held no key.
     */
    @Synchronized
    fun importPublicKeys(accountId: Long, keyData: ByteArray): List<PGPPublicKeyRing> {
        // Data that cannot be parsed counts as holding no key, so the stored file is left
        // untouched.
        val imported = try {
            PGPPublicKeyRingCollection(
                PGPUtil.getDecoderStream(ByteArrayInputStream(keyData)),
                fingerprintCalculator
            ).keyRings.asSequence().toList()
        } catch (e: Exception) {
            emptyList()
        }
        if (imported.isEmpty()) return imported
        var collection = getPublicKeyRings(accountId) ?: PGPPublicKeyRingCollection(emptyList())
        for (ring in imported) {
            // A ring with the same primary key id replaces the stored one. Re-importing a key
            // therefore picks up its new user ids or subkeys.
            if (collection.contains(ring.publicKey.keyID)) {
                collection = PGPPublicKeyRingCollection.removePublicKeyRing(
                    collection,
                    collection.getPublicKeyRing(ring.publicKey.keyID)
                )
            }
            collection = PGPPublicKeyRingCollection.addPublicKeyRing(collection, ring)
        }
        // The directory is created on the first import. Every import rewrites the whole
        // collection.
        directory.mkdirs()
        fileOf(accountId).writeBytes(collection.encoded)
        return imported
    }

    private fun fileOf(accountId: Long) = File(directory, "$accountId.pkr")

    companion object {
        // Upper-case hex of the primary key's fingerprint, two digits per byte.
        @JvmStatic
        fun fingerprintOf(ring: PGPPublicKeyRing): String = Hex.toHexString(ring.publicKey.fingerprint).uppercase()
    }
}
