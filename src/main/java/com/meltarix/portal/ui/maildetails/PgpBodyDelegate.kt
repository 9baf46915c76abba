/*
 * Runs the PGP decryption of one mail and publishes the outcome on relays that the mail view
 * observes. Subscribing to askForPasswordViewItemProcessor checks the mail on the io scheduler. A
 * mail that is not encrypted emits nothing. A kept password starts startDecrypting at once.
 * Otherwise an ask for the password is emitted. startDecrypting reads the stored body, cuts out
 * the armored block and decrypts it, then emits loading off with either the signature state and
 * the clear body, or an error message. Only one run is held in decryption, and each start replaces
 * it.
 */
package com.meltarix.portal.ui.maildetails

import android.net.Uri
import com.jakewharton.rxrelay2.PublishRelay
import com.meltarix.android.pgp.PgpDecryptionException
import com.meltarix.android.pgp.PgpDecryptionResult
import com.meltarix.android.pgp.PgpModule
import com.meltarix.portal.database.orm.Mail
import com.meltarix.portal.database.providers.clients.MailProviderClient
import com.meltarix.portal.ui.maildetails.viewitem.AskForPasswordViewItem
import com.meltarix.portal.ui.maildetails.viewitem.DecryptionErrorViewItem
import com.meltarix.portal.ui.maildetails.viewitem.LoadingViewItem
import com.meltarix.portal.ui.maildetails.viewitem.MailBodyItem
import com.meltarix.portal.ui.maildetails.viewitem.PgpSignatureViewItem
import de.web.mobile.android.mail.R
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import timber.log.Timber

/**
 * Decryption of one PGP mail for the mail view. When the view starts listening, an encrypted mail
 * asks for the account's PGP password (or is decrypted at once with a kept password);
 * [startDecrypting] shows the clear body and its signature state, or the decryption error.
 */
class PgpBodyDelegate(
    private val mailId: Long,
    private val mailProviderClient: MailProviderClient,
    private val pgpModule: PgpModule = PgpModule
) {

    /**
     * Publish relays keep no items, so an item sent before the view subscribes is lost; results
     * are sent from the io thread that ran the work.
     */
    private val decryptionErrorRelay: PublishRelay<DecryptionErrorViewItem> = PublishRelay.create()
    private val loadingRelay: PublishRelay<LoadingViewItem> = PublishRelay.create()
    private val mailBodyRelay: PublishRelay<MailBodyItem> = PublishRelay.create()
    private val pgpSignatureRelay: PublishRelay<PgpSignatureViewItem> = PublishRelay.create()

    /**
     * Written by startDecrypting and cancelDecryption, which can run on different threads because
     * checkEncryptedMail calls startDecrypting on io.
     */
    @Volatile
    private var decryption: Disposable? = null

    /**
     * Cold Maybe: each subscriber runs checkEncryptedMail again on the io scheduler, and a null
     * result completes without an item.
     */
    val askForPasswordViewItemProcessor: Observable<AskForPasswordViewItem> =
        Maybe.fromCallable<AskForPasswordViewItem> { checkEncryptedMail() }
            .subscribeOn(Schedulers.io())
            .toObservable()
    val decryptionErrorViewItemProcessor: Observable<DecryptionErrorViewItem> = decryptionErrorRelay
    val loadingViewItemProcessor: Observable<LoadingViewItem> = loadingRelay
    val mailBodyViewItemProcessor: Observable<MailBodyItem> = mailBodyRelay
    val pgpSignatureViewItemProcessor: Observable<PgpSignatureViewItem> = pgpSignatureRelay

    /** An ask for an encrypted mail without a kept password; a kept password decrypts at once. */
    private fun checkEncryptedMail(): AskForPasswordViewItem? {
        val mail = mailProviderClient.getMail(mailId)
        // A missing or unencrypted mail needs no password, so nothing is asked.
        if (mail == null || !isEncrypted(mail)) return null
        val savedPassword = pgpModule.getSavedPassword(mail.accountId)
        if (savedPassword != null) {
            // The password is already kept, so it is not saved again.
            startDecrypting(mail.id, mail.accountId, savedPassword, false)
            return null
        }
        return AskForPasswordViewItem(mail.id, mail.accountId)
    }

    fun startDecrypting(mailId: Long, accountId: Long, password: String, shouldSavePassword: Boolean) {
        // Disposes any earlier run first, so its late result cannot overwrite this one.
        cancelDecryption()
        loadingRelay.accept(LoadingViewItem(true, 0))
        decryption = Single.fromCallable {
            val mail = mailProviderClient.getMail(mailId)
                ?: throw PgpDecryptionException(PgpDecryptionException.Reason.NOT_DECRYPTABLE)
            // Throws NOT_DECRYPTABLE when there is no body or it holds no armored block;
            // errorMessageOf turns that into the general message.
            val armoredMessage = findArmoredMessage(readBody(mail))
                ?: throw PgpDecryptionException(PgpDecryptionException.Reason.NOT_DECRYPTABLE)
            // Pairs the mail with the result so the success branch can pass on the mail's body
            // download state.
            mail to pgpModule.decrypt(accountId, armoredMessage, password)
        }
            .subscribeOn(Schedulers.io())
            .subscribe({ (mail, result) ->
                if (shouldSavePassword) {
                    // The password is saved only after a successful decryption, so a password that
                    // failed is never kept.
                    pgpModule.savePassword(accountId, password)
                }
                loadingRelay.accept(LoadingViewItem(false, 0))
                pgpSignatureRelay.accept(toSignatureViewItem(result))
                // A null body URI makes the view show the decrypted text as content.
                mailBodyRelay.accept(MailBodyItem(null, bodyOf(result.clearText), mail.bodyDownloaded))
            }, { error ->
                Timber.e(error, "Decryption of mail %s failed", mailId)
                loadingRelay.accept(LoadingViewItem(false, 0))
                decryptionErrorRelay.accept(DecryptionErrorViewItem(errorMessageOf(error)))
            })
    }

    /**
     * Loading off is emitted only when a run was still active; the field is cleared in every case.
     */
    fun cancelDecryption() {
        decryption?.let {
            if (!it.isDisposed) {
                it.dispose()
                loadingRelay.accept(LoadingViewItem(false, 0))
            }
        }
        decryption = null
    }

    /**
     * A body file that exists on disk wins; otherwise the stored text body of the mail is used.
     */
    private fun readBody(mail: Mail): String? {
        val path = mail.localBodyUri?.let { Uri.parse(it).path }
        val file = path?.let { File(it) }
        return if (file != null && file.isFile) file.readText() else mailProviderClient.getMailTextBody(mail.id)
    }

    companion object {
        /**
         * The lazy match runs across lines from the first BEGIN marker to the nearest END marker,
         * so only the first armored block of a body is decrypted.
         */
        private val ARMORED_MESSAGE =
            Regex("-----BEGIN PGP MESSAGE-----.*?-----END PGP MESSAGE-----", RegexOption.DOT_MATCHES_ALL)
        /**
         * Anchored at the start and tested only against the first line, e.g. a line such as
         * Content-Type: text/plain.
         */
        private val MIME_HEADER = Regex("^[A-Za-z0-9-]+:")

        @JvmStatic
        fun isEncrypted(mail: Mail): Boolean {
            // Substring test, so any pgpType containing pgp/inline or pgp/mime counts; a null type
            // means not encrypted.
            val pgpType = mail.pgpType ?: return false
            return pgpType.contains("pgp/inline") || pgpType.contains("pgp/mime")
        }

        internal fun findArmoredMessage(body: String?): String? = body?.let { ARMORED_MESSAGE.find(it)?.value }

        /** A PGP/MIME message decrypts to a MIME part: its headers are dropped, its content kept. */
        internal fun bodyOf(clearText: String): String {
            val text = clearText.replace("\r\n", "\n")
            // Text whose first line is not a header comes back unchanged, CRLFs included.
            if (!MIME_HEADER.containsMatchIn(text.substringBefore('\n'))) return clearText
            // Example: Content-Type: text/plain\r\n\r\nHello normalizes to a blank line at index
            // 24, so the result is Hello; with no blank line the whole text is kept.
            val blankLine = text.indexOf("\n\n")
            return if (blankLine < 0) clearText else text.substring(blankLine + 2)
        }

        private fun toSignatureViewItem(result: PgpDecryptionResult): PgpSignatureViewItem {
            val status = when (result.signature) {
                PgpDecryptionResult.SignatureState.NOT_SIGNED -> PgpSignatureViewItem.Status.NOT_SIGNED
                PgpDecryptionResult.SignatureState.VALID -> PgpSignatureViewItem.Status.VALID
                PgpDecryptionResult.SignatureState.INVALID -> PgpSignatureViewItem.Status.INVALID
                PgpDecryptionResult.SignatureState.UNKNOWN_KEY -> PgpSignatureViewItem.Status.UNKNOWN_KEY
            }
            return PgpSignatureViewItem(status, result.signerUserId)
        }

        private fun errorMessageOf(error: Throwable): Int =
            when ((error as? PgpDecryptionException)?.reason) {
                PgpDecryptionException.Reason.WRONG_PASSWORD -> R.string.pgp_decryption_error_wrong_password
                PgpDecryptionException.Reason.NO_SECRET_KEY -> R.string.pgp_decryption_error_no_key
                else -> R.string.pgp_decryption_error_general
            }
    }
}
