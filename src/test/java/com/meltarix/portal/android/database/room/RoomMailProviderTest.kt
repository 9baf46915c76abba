/*
 * Checks that a bulk insert through the mail content provider stores a row whose keys land on
 * differently named mail entity properties. The test writes one ContentValues row, keyed the way
 * the header converter writes it, to the no-update mail URI. It then reads the mail back through
 * the Room DAO by account uid and remote uid and compares each mapped field.
 */
package com.meltarix.portal.android.database.room

import android.content.ContentValues
import com.meltarix.portal.injection.ComponentProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoomMailProviderTest {

    /**
     * The DAO read below through component.mailDatabase only finds the row if the provider,
     * reached through this component's context, wrote to that same database.
     */
    private val component = ComponentProvider.getApplicationComponent()
    private val context = component.applicationContext

    @Test
    fun bulkInsertMapsHeaderKeysOntoMailColumns() {
        // keys as RestMessageHeaderResponseConverter.fillMailHeadersContentValues writes them
        val values = ContentValues().apply {
            put("remote_mail_uid", "r1")
            put("folderId", 3L)
            put("account_id", 1L)
            put("account_uid", "account")
            put("date", 5L)
            put("internalDate", 6L)
            put("isUnread", true)
            put("isStarred", true)
            put("mailBodyURI", "body/uri")
            put("trustedLogo", "logo")
            put("trusted", true)
            put("newsletterUnsubscribeUri", "unsubscribe")
            put("isOneClickNewsletterUnsubscription", true)
            put("preview_downloaded", 2)
            put("isHidden", 0)
        }
        val uri = RoomMailProvider.getMailUriWithNoUpdate(RoomMailProvider.getAuthority(context))
        // bulkInsert returns how many rows were inserted, so 1 means the single row was accepted.
        assertEquals(1, context.contentResolver.bulkInsert(uri, arrayOf(values)))

        val mail = component.mailDatabase.mailDao().getMailByRemoteUid("account", "r1")!!
        assertEquals(3L, mail.folderId)
        assertEquals(5L, mail.entrySentDate)
        assertEquals(6L, mail.internalDate)
        assertTrue(mail.unread && mail.starred && mail.isTrusted && mail.psmIsOneClickUnsubscription)
        assertEquals("body/uri", mail.mailBodyUri)
        assertEquals("logo", mail.trustedLogoUri)
        assertEquals("unsubscribe", mail.psmSenderSubscriptionUri)
        assertEquals(2, mail.previewDownloaded)
        // No key for accountDataType was put, so "email" is what the stored row gets without one.
        assertEquals("email", mail.accountDataType)
    }
}
