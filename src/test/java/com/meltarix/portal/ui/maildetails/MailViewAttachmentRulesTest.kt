package com.meltarix.portal.ui.maildetails

import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.smartinbox.SmartHeaderType
import com.meltarix.portal.ui.attachment.Attachment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rules under the mail view's attachment, PGP and smart header jobs.
 */
@RunWith(RobolectricTestRunner::class)
class MailViewAttachmentRulesTest {

    private val component get() = ComponentProvider.getApplicationComponent()

    private fun attachment(name: String, contentType: String, inline: Boolean) = Attachment(
        1, name, 2, 10, 1, null, null, "../../mail/1/attachments/0/temporaryuri", "../../mail/1/attachments/0",
        -1, null, 1, contentType, null, inline, null
    )

    @Test
    fun onlyNonInlineAttachmentsAreListItems() {
        assertTrue(isAttachmentListItem(attachment("a.pdf", "application/pdf", inline = false)))
        assertFalse(isAttachmentListItem(attachment("b.png", "image/png", inline = true)))
        val items = toRepresentations(listOf(attachment("a.pdf", "application/pdf", inline = false)))
        assertEquals("../../mail/1/attachments/0", items.single().attachmentUri)
        assertEquals("../../mail/1/attachments/0/temporaryuri", items.single().temporaryUri)
    }

    @Test
    fun publicKeyFilesAreKnownByTheirContentTypeOrAscName() {
        val repository = component.attachmentRepository
        assertTrue(repository.isAttachmentPublicKeyFile("application/pgp-keys", "key"))
        assertTrue(repository.isAttachmentPublicKeyFile("application/octet-stream", "0xABCD.ASC"))
        assertFalse(repository.isAttachmentPublicKeyFile("application/pdf", "a.pdf"))
    }

    @Test
    fun smartActionsAreAvailableForParcelContractAndNewsletterMailsOfAnAccount() {
        val service = component.smartActionsService
        val account = component.preferences.newAccount()
        listOf(SmartHeaderType.TNT, SmartHeaderType.CONTRACT, SmartHeaderType.NEWSLETTER).forEach {
            assertTrue(it.name, service.isSmartActionsAvailableFor(account, it))
        }
        listOf(SmartHeaderType.NONE, SmartHeaderType.IMPORTANT, SmartHeaderType.SOCIAL_MEDIA).forEach {
            assertFalse(it.name, service.isSmartActionsAvailableFor(account, it))
        }
        assertFalse(service.isSmartActionsAvailableFor(null, SmartHeaderType.TNT))
    }

    @Test
    fun decryptedPgpMimePartShowsItsContentWithoutHeaders() {
        assertEquals("Hello", PgpBodyDelegate.bodyOf("Content-Type: text/plain; charset=utf-8\r\n\r\nHello"))
        assertEquals("Hello: world", PgpBodyDelegate.bodyOf("Hello: world"))
        assertEquals("plain text", PgpBodyDelegate.bodyOf("plain text"))
        val armored = "-----BEGIN PGP MESSAGE-----\n\nabc\n-----END PGP MESSAGE-----"
        assertEquals(armored, PgpBodyDelegate.findArmoredMessage("before\n$armored\nafter"))
        assertNull(PgpBodyDelegate.findArmoredMessage("no message"))
    }
}
