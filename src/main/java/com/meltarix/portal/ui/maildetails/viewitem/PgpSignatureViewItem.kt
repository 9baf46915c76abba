package com.meltarix.portal.ui.maildetails.viewitem

/** The signature state of a decrypted mail. */
data class PgpSignatureViewItem(
    val status: Status,
    val signerUserId: String?
) {
    /**
     * Matches PgpDecryptionResult.SignatureState one to one. A state added there needs one here
     * and in toSignatureViewItem.
     */
    enum class Status {
        /** The mail carries no signature. */
        NOT_SIGNED,
        /** The signature matches a known public key. */
        VALID,
        /** The signature does not match the signed content. */
        INVALID,
        /** The signer's public key is not imported. */
        UNKNOWN_KEY
    }
}
