package com.meltarix.portal.database.providers.clients

import android.content.ContentValues
import android.content.Context
import com.meltarix.portal.android.database.room.RoomMailProvider
import com.meltarix.portal.database.orm.Mail
import com.meltarix.portal.database.repositories.MailRepository

/**
 * Reads and changes single mails through the mail provider, so any thread may call it.
 */
class MailProviderClient(private val context: Context, private val mailRepository: MailRepository) {

    /**
     * Provider uri of one mail, under this context's provider authority.
     */
    private fun mailUri(mailId: Long) = RoomMailProvider.getMailUri(RoomMailProvider.getAuthority(context), mailId)

    fun getMail(mailId: Long): Mail? = mailRepository.getMailBlocking(mailId)

    /**
     * Null when the provider returns no cursor or no row for the mail.
     */
    fun getMailTextBody(mailId: Long): String? =
        context.contentResolver.query(mailUri(mailId), arrayOf("text_body"), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }

    /**
     * Writes only the show_pictures column; the other columns of the mail stay as they are.
     */
    fun setShowPicturesForMail(mailId: Long, showPictures: Boolean) {
        context.contentResolver.update(mailUri(mailId), ContentValues().apply { put("show_pictures", showPictures) }, null, null)
    }

    /** Writes the given columns of the mail (used by the mail view's actions); the number of rows changed. */
    fun updateMail(mailId: Long, values: ContentValues): Int =
        context.contentResolver.update(mailUri(mailId), values, null, null)
}
