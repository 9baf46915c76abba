package com.meltarix.android.pgp

/** The clear text of a decrypted message and what its signature says. */
data class PgpDecryptionResult(
    val clearText: String,
    val signature: SignatureState,
    val signerUserId: String?
) {
    /**
     * VALID and INVALID both mean the signer's key was found. UNKNOWN_KEY means the message was
     * signed but no key for the signer was found, so nothing could be checked.
     */
    enum class SignatureState {
        NOT_SIGNED,
        VALID,
        INVALID,
        UNKNOWN_KEY
    }
}

/** Decrypting failed; [reason] says why. */
class PgpDecryptionException(
    val reason: Reason,
    cause: Throwable? = null
) : Exception(reason.name, cause) {
    enum class Reason {
        /** The account has no secret key. */
        NO_SECRET_KEY,
        /** The password does not unlock the secret key. */
        WRONG_PASSWORD,
        /** The message is not for the account's key, or it is damaged. */
        NOT_DECRYPTABLE
    }
}
