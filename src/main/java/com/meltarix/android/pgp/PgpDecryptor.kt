/*
 * Decrypts one armoured OpenPGP message with the account's password-protected secret key ring and
 * checks its first signature. The ring is parsed, then a recipient packet matching one of its keys
 * is found and that key is unlocked. The decrypted stream is then unwrapped from at most one
 * compression layer and an optional one-pass signature list down to the literal data. Exceptions
 * along the way leave as a PgpDecryptionException carrying one of its three reasons.
 */
package com.meltarix.android.pgp

import java.io.ByteArrayInputStream
import org.bouncycastle.openpgp.PGPCompressedData
import org.bouncycastle.openpgp.PGPEncryptedDataList
import org.bouncycastle.openpgp.PGPException
import org.bouncycastle.openpgp.PGPLiteralData
import org.bouncycastle.openpgp.PGPMarker
import org.bouncycastle.openpgp.PGPObjectFactory
import org.bouncycastle.openpgp.PGPOnePassSignatureList
import org.bouncycastle.openpgp.PGPPrivateKey
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection
import org.bouncycastle.openpgp.PGPSignatureList
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory

/** OpenPGP message decryption and signature check, done by Bouncy Castle. */
internal object PgpDecryptor {

    private val fingerprintCalculator = BcKeyFingerprintCalculator()

    /**
     * publicKeys may be null, and then only the account's own keys can identify a signer. The
     * result is returned only after the integrity check passes.
     */
    @Throws(PgpDecryptionException::class)
    fun decrypt(
        armoredMessage: String,
        armoredSecretKeyRing: String,
        password: CharArray,
        publicKeys: PGPPublicKeyRingCollection?
    ): PgpDecryptionResult {
        // Parsed outside the main try, so a ring that cannot be read keeps the reason
        // NO_SECRET_KEY instead of being turned into NOT_DECRYPTABLE below.
        val secretKeys = try {
            PGPSecretKeyRingCollection(
                PGPUtil.getDecoderStream(ByteArrayInputStream(armoredSecretKeyRing.toByteArray())),
                fingerprintCalculator
            )
        } catch (e: Exception) {
            throw PgpDecryptionException(PgpDecryptionException.Reason.NO_SECRET_KEY, e)
        }
        try {
            val factory = PGPObjectFactory(
                PGPUtil.getDecoderStream(ByteArrayInputStream(armoredMessage.toByteArray())),
                fingerprintCalculator
            )
            // Marker packets are skipped, and the first other object must be the encrypted-data
            // list. A plain or signed-only message, or an empty stream where nextObject gives null
            // and ends the sequence, yields NOT_DECRYPTABLE.
            val encryptedDataList = generateSequence { factory.nextObject() }
                .filterNot { it is PGPMarker }
                .firstOrNull() as? PGPEncryptedDataList
                ?: throw PgpDecryptionException(PgpDecryptionException.Reason.NOT_DECRYPTABLE)

            var privateKey: PGPPrivateKey? = null
            var encryptedData: PGPPublicKeyEncryptedData? = null
            // Uses the first public-key packet whose key id is in the ring and skips all other
            // packets. If that key does not unlock, the search stops with WRONG_PASSWORD and later
            // packets are not tried.
            for (data in encryptedDataList.encryptedDataObjects) {
                if (data !is PGPPublicKeyEncryptedData) continue
                val secretKey = secretKeys.getSecretKey(data.keyID) ?: continue
                privateKey = try {
                    secretKey.extractPrivateKey(
                        BcPBESecretKeyDecryptorBuilder(BcPGPDigestCalculatorProvider()).build(password)
                    )
                } catch (e: PGPException) {
                    throw PgpDecryptionException(PgpDecryptionException.Reason.WRONG_PASSWORD, e)
                }
                encryptedData = data
                break
            }
            if (privateKey == null || encryptedData == null) {
                throw PgpDecryptionException(PgpDecryptionException.Reason.NOT_DECRYPTABLE)
            }

            var plainFactory = PGPObjectFactory(
                encryptedData.getDataStream(BcPublicKeyDataDecryptorFactory(privateKey)),
                fingerprintCalculator
            )
            // One compression layer is unwrapped, and the factory is replaced so that the trailing
            // signature list is also read from the decompressed stream.
            var message = plainFactory.nextObject()
            if (message is PGPCompressedData) {
                plainFactory = PGPObjectFactory(message.dataStream, fingerprintCalculator)
                message = plainFactory.nextObject()
            }
            var onePassSignatures: PGPOnePassSignatureList? = null
            if (message is PGPOnePassSignatureList) {
                onePassSignatures = message
                message = plainFactory.nextObject()
            }
            val literalData = message as? PGPLiteralData
                ?: throw PgpDecryptionException(PgpDecryptionException.Reason.NOT_DECRYPTABLE)
            // Read in full first, since the signature check and the integrity check both cover the
            // whole content.
            val content = literalData.inputStream.readBytes()

            var signatureState = PgpDecryptionResult.SignatureState.NOT_SIGNED
            var signerUserId: String? = null
            if (onePassSignatures != null && !onePassSignatures.isEmpty) {
                val onePassSignature = onePassSignatures[0]
                // Imported keys are tried first. A null collection or a miss falls back to the
                // public half of the account's own keys, so the account's own signatures can
                // verify.
                val signerKey: PGPPublicKey? = publicKeys?.getPublicKey(onePassSignature.keyID)
                    ?: secretKeys.getSecretKey(onePassSignature.keyID)?.publicKey
                if (signerKey == null) {
                    signatureState = PgpDecryptionResult.SignatureState.UNKNOWN_KEY
                } else {
                    onePassSignature.init(BcPGPContentVerifierBuilderProvider(), signerKey)
                    onePassSignature.update(content)
                    // The signature list follows the literal data; if it is missing or empty, the
                    // state is INVALID, not NOT_SIGNED.
                    val signatures = plainFactory.nextObject() as? PGPSignatureList
                    val valid = signatures != null && !signatures.isEmpty && onePassSignature.verify(signatures[0])
                    signatureState = if (valid) {
                        PgpDecryptionResult.SignatureState.VALID
                    } else {
                        PgpDecryptionResult.SignatureState.INVALID
                    }
                    signerUserId = signerKey.userIDs.asSequence().firstOrNull()
                }
            }
            // Checked only after the content has been read. A failed check rejects the message
            // even when its signature was valid, while packets without integrity protection skip
            // the check.
            if (encryptedData.isIntegrityProtected && !encryptedData.verify()) {
                throw PgpDecryptionException(PgpDecryptionException.Reason.NOT_DECRYPTABLE)
            }
            return PgpDecryptionResult(String(content, Charsets.UTF_8), signatureState, signerUserId)
        } catch (e: PgpDecryptionException) {
            // Own exceptions pass unchanged so their reason survives; this catch must come before
            // the general one.
            throw e
        } catch (e: Exception) {
            throw PgpDecryptionException(PgpDecryptionException.Reason.NOT_DECRYPTABLE, e)
        }
    }
}
