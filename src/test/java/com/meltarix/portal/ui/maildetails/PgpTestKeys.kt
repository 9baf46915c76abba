/*
 * Generates a fresh RSA OpenPGP key ring for each instance, with its secret part locked by the
 * given password, and turns that key into ASCII-armoured exports and into messages that are
 * encrypted to it and signed by it. The init block builds both rings from one generator, so the
 * public ring always matches the secret ring. encryptAndSign encrypts with the public key and
 * unlocks the secret key with the password to sign. Every output goes through armor, which fills
 * an in-memory buffer and closes the armouring stream before reading the text back.
 */
package com.meltarix.portal.ui.maildetails

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.SecureRandom
import java.util.Date
import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.HashAlgorithmTags
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters
import org.bouncycastle.openpgp.PGPEncryptedData
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator
import org.bouncycastle.openpgp.PGPKeyRingGenerator
import org.bouncycastle.openpgp.PGPLiteralData
import org.bouncycastle.openpgp.PGPLiteralDataGenerator
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSecretKeyRing
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureGenerator
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator

/** OpenPGP keys and messages for the tests, made with Bouncy Castle. */
class PgpTestKeys(userId: String, val password: String) {

    val secretKeyRing: PGPSecretKeyRing
    val publicKeyRing: PGPPublicKeyRing

    init {
        val generator = RSAKeyPairGenerator()
        // Public exponent 65537, a 2048-bit modulus and prime certainty 12, with a new
        // SecureRandom, so every instance gets a different key.
        generator.init(RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), SecureRandom(), 2048, 12))
        val keyPair = BcPGPKeyPair(PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), Date())
        val sha1 = BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1)
        // Positive certification binds userId to the key, SHA-1 serves as the secret key's
        // checksum, the two nulls add no subpackets, self-signatures use SHA-256, and the secret
        // key is stored AES-256-encrypted under the password.
        val ringGenerator = PGPKeyRingGenerator(
            PGPSignature.POSITIVE_CERTIFICATION, keyPair, userId, sha1, null, null,
            BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256),
            BcPBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, sha1).build(password.toCharArray())
        )
        // Both rings come from one generator and no subkey is added, so the single RSA_GENERAL
        // master key both encrypts and signs.
        secretKeyRing = ringGenerator.generateSecretKeyRing()
        publicKeyRing = ringGenerator.generatePublicKeyRing()
    }

    /**
     * Evaluated on every read, so each access encodes and armours the ring again.
     */
    val armoredSecretKeyRing: String get() = armor { secretKeyRing.encode(it) }

    val armoredPublicKeyRing: String get() = armor { publicKeyRing.encode(it) }

    /** [text] encrypted for this key and signed with it, ASCII armoured. */
    fun encryptAndSign(text: String): String = armor { armored ->
        val encryptedDataGenerator = PGPEncryptedDataGenerator(
            BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(true)
                .setSecureRandom(SecureRandom())
        )
        encryptedDataGenerator.addMethod(BcPublicKeyKeyEncryptionMethodGenerator(publicKeyRing.publicKey))
        // With a buffer the encrypted data is written in partial-length packets, so the message
        // length need not be known in advance.
        val encrypted = encryptedDataGenerator.open(armored, ByteArray(BUFFER_SIZE))
        // The secret key can only be unlocked with the same password it was locked with in init.
        val privateKey = secretKeyRing.secretKey.extractPrivateKey(
            BcPBESecretKeyDecryptorBuilder(BcPGPDigestCalculatorProvider()).build(password.toCharArray())
        )
        val signatureGenerator = PGPSignatureGenerator(
            BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256)
        )
        signatureGenerator.init(PGPSignature.BINARY_DOCUMENT, privateKey)
        // One-pass signature header, literal data, then the signature: a reader can verify while
        // streaming only in this order.
        signatureGenerator.generateOnePassVersion(false).encode(encrypted)
        val bytes = text.toByteArray()
        // The length is the UTF-8 byte count, so "é" counts as 2.
        val literal = PGPLiteralDataGenerator().open(encrypted, PGPLiteralData.BINARY, "", bytes.size.toLong(), Date())
        literal.write(bytes)
        signatureGenerator.update(bytes)
        literal.close()
        // The literal packet must be closed before the signature packet is written after it.
        signatureGenerator.generate().encode(encrypted)
        // Closing finishes the encrypted packet and its integrity packet before armor closes the
        // armour.
        encrypted.close()
    }

    private fun armor(write: (ArmoredOutputStream) -> Unit): String {
        val out = ByteArrayOutputStream()
        // use closes the ArmoredOutputStream, which writes the armour footer, so the buffer is
        // read only once the armour is complete.
        ArmoredOutputStream(out).use(write)
        return out.toString("UTF-8")
    }

    private companion object {
        const val BUFFER_SIZE = 4096
    }
}
