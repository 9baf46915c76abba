package com.meltarix.portal.ui.maildetails

import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.smartinbox.SmartHeaderType
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rules under the mail view's public key import and smart actions.
 */
@RunWith(RobolectricTestRunner::class)
class MailViewAttachmentRulesTest {

    /**
     * Read on each use rather than kept in the instance, so every access asks the provider again.
     */
    private val component get() = ComponentProvider.getApplicationComponent()

    @Test
    fun publicKeyFilesAreKnownByTheirContentTypeOrAscName() {
        val repository = component.attachmentRepository
        assertTrue(repository.isAttachmentPublicKeyFile("application/pgp-keys", "key"))
        // The content type alone does not decide: an octet-stream still counts when its name ends
        // in ".ASC", in capitals.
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
        // Without an account no type is offered smart actions, not even a parcel mail.
        assertFalse(service.isSmartActionsAvailableFor(null, SmartHeaderType.TNT))
    }
}
