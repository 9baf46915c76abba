package com.meltarix.portal.android.mail.mailsync

import com.meltarix.portal.android.mail.mailsync.data.MessageDataExtractor
import com.meltarix.portal.android.mail.mailsync.data.TrinityAttachmentConverter
import com.meltarix.portal.android.mail.mailsync.network.MailSyncNetworkCommunicator
import com.meltarix.portal.android.mail.mailsync.response.DiscountOffer
import com.meltarix.portal.android.mail.mailsync.response.RestMessageHeaderResponse
import com.meltarix.portal.android.mail.mailsync.response.RestMessagesHeadersListResponse
import com.meltarix.portal.android.mail.mailsync.sync.MailSyncAccount
import com.meltarix.portal.core.restmail.sync.MailSyncTestSetup
import com.meltarix.portal.stubs.MailBackend

import org.json.JSONArray
import org.json.JSONObject

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rules the mail sync rests on: reading the JSON of a message header, extracting its header
 * fields, converting its attachments and working out a folder's change set.
 */
@RunWith(RobolectricTestRunner::class)
class MailSyncRulesTest {

    private lateinit var setup: MailSyncTestSetup

    @Before
    fun setUp() {
        setup = MailSyncTestSetup()
    }

    @After
    fun tearDown() = setup.close()

    private fun parse(json: JSONObject): RestMessageHeaderResponse =
        MailSyncNetworkCommunicator.objectMapper.readValue(json.toString(), RestMessageHeaderResponse::class.java)

    private fun extractor(json: JSONObject) =
        MessageDataExtractor(setup.component.applicationContext).apply { setMessage(parse(json)) }

    @Test
    fun headerJsonIsReadWithPromotionPropertiesDiscountOffersAndAttachments() {
        val promotion = JSONArray()
            .put(JSONObject().put("@type", "PromotionCard").put("image", "https://img/1.png"))
            .put(JSONObject().put("@type", "PromotionCard").put("image", ""))
            .put(JSONObject().put("@type", "DiscountOffer").put("discountCode", "SAVE10").put("description", "10 off").put("url", "x"))
            .put(JSONObject().put("@type", "DiscountOffer").put("discountCode", ""))
        val message = MailBackend.StubMessage("7", "INBOX", 1000L, promotionData = promotion.toString()).apply {
            read = true
            attachments.add(MailBackend.StubAttachment("application/pgp-encrypted", "version", 10))
            attachments.add(MailBackend.StubAttachment("text/plain", "a.txt", 10, inline = true))
        }
        val json = message.toJson()
        json.getJSONObject("attribute").put("new", true).put("unknownField", 1)
        json.put("mailURI", "mail/7")

        val parsed = parse(json)

        assertEquals("../../mail/7", parsed.mailURI)
        assertTrue(parsed.isSeen)
        assertTrue(parsed.attribute.new)
        assertTrue(parsed.attribute.schemaOrgEmail)
        assertEquals(listOf("https://img/1.png"), parsed.attribute.properties.promotionImages.map { it.image })
        assertEquals(listOf(DiscountOffer("SAVE10", "10 off")), parsed.attribute.properties.discountOffers)
        assertEquals(listOf("a.txt"), parsed.attachments.attachment.map { it.filename })
        assertTrue(parsed.hasAttachments())
        assertFalse(parsed.hasNonInlineAttachments())
        assertFalse(parsed.isTrustedSender)

        val list = MailSyncNetworkCommunicator.objectMapper.readValue(
            JSONObject().put("mails", JSONArray().put(json)).put("totalCount", 12).toString(),
            RestMessagesHeadersListResponse::class.java,
        )
        assertEquals(12, list.totalCount)
        assertEquals(1, list.mails.size)
        assertTrue(list.isModified)
    }

    @Test
    fun headerFieldsAreExtractedWithTheirFallbacks() {
        val header = MailBackend.StubMessage("1", "INBOX", 5000L, sentDate = 4000L).toJson()
        header.getJSONObject("mailHeader")
            .put("from", "\"Anna Example\" <anna@example.com>")
            .put("to", JSONArray().put("bob@example.com").put("Carl <carl@example.com>"))
            .put("cc", JSONArray())
            .put("replyTo", "reply@example.com")
            .put("subject", "  " + "s".repeat(600) + "  ")
            .remove("priority")
        val extractor = extractor(header)

        assertEquals("Anna Example", extractor.extractSender())
        assertEquals("\"Anna Example\" <anna@example.com>", extractor.extractFrom())
        assertEquals("bob@example.com, \"Carl\" <carl@example.com>", extractor.extractTo())
        assertEquals("", extractor.extractCc())
        assertEquals("reply@example.com", extractor.extractReplyTo())
        assertEquals("s".repeat(512), extractor.extractSubject())
        assertEquals(3, extractor.extractPriority())
        assertEquals(4000L, extractor.extractSentDate())
        assertEquals(5000L, extractor.extractInternalDate())
        assertNull(extractor.extractTrustedCheckId())

        val noSender = MailBackend.StubMessage("2", "INBOX", 1L).toJson()
        noSender.getJSONObject("mailHeader").remove("from")
        assertEquals("No sender", extractor(noSender).extractSender())
        assertEquals("No sender", extractor(noSender).extractFrom())
    }

    @Test
    fun attachmentsGetDescendingNegativeIdsPlainMimeTypesAndStoredUris() {
        val message = MailBackend.StubMessage("3", "INBOX", 1L).apply {
            attachments.add(MailBackend.StubAttachment("image/png; name=a.png", "a.png", 10, inline = true, contentId = "c1"))
            attachments.add(MailBackend.StubAttachment("application/pdf", "b.pdf", 20))
            attachments.add(MailBackend.StubAttachment("text/plain;charset=utf-8", "c.txt", 30))
        }
        val parsed = parse(message.toJson())

        val entities = TrinityAttachmentConverter().convertToAttachmentEntity(parsed.attachments.attachment, 42L)

        assertEquals(listOf(-1, -2, -3), entities.map { it.attachmentId })
        assertEquals(listOf("image/png", "application/pdf", "text/plain"), entities.map { it.mimeType })
        assertEquals(listOf(42L, 42L, 42L), entities.map { it.mailId })
        assertEquals("../../mail/3/attachments/1", entities[1].downloadUri)
        assertEquals("../../mail/3/attachments/1/temporaryuri", entities[1].remoteUri)
        assertEquals(listOf(true, false, false), entities.map { it.isInline })
    }

    @Test
    fun changeSetInsertsNewMailsUpdatesChangedOnesAndDeletesThoseTheServerNoLongerHolds() {
        setup.mailbox.addFolder("INBOX", "Inbox", "INBOX")
        setup.syncFolderList()
        val inbox = setup.folderEntity("INBOX")
        val account = MailSyncAccount(setup.account.uuid, setup.account.id)
        val stored = (1..4).map { setup.message(it) }
        setup.component.restMessageHeaderPersister.insertMailsToFolder(
            account.accountId, account.accountUuid, inbox.toImapFolder(), stored.map { parse(it.toJson()) }
        )
        val ids = setup.storedMails(inbox.id).mapValues { it.value.id }

        stored[1].flagged = true
        val response = RestMessagesHeadersListResponse().apply {
            mails = listOf(setup.message(5), stored[3], stored[1], stored[0]).map { parse(it.toJson()) }
        }
        val remoteIds = linkedSetOf("../../mail/m5", "../../mail/m4", "../../mail/m2", "../../mail/m1")

        val changeSet = setup.component.syncChangeSetCalculator
            .calculateChangeSetForFolder(account, inbox.toImapFolder(), inbox.etag, response, remoteIds)

        assertEquals(listOf("../../mail/m5"), changeSet.messagesToInsert.map { it.mailURI })
        assertEquals(listOf("../../mail/m2"), changeSet.messagesToUpdate.map { it.mailURI })
        assertEquals(listOf(ids.getValue("m3")), changeSet.messagesToDelete)
    }
}
