/*
 * Checks how mail sync reads a message header from JSON and pulls display fields out of it.
 * Headers are built from MailBackend.StubMessage JSON, edited where a case needs it, and parsed
 * with the mapper of MailSyncNetworkCommunicator into RestMessageHeaderResponse.
 * MessageDataExtractor is then given the parsed header and asked for sender, recipients, subject,
 * priority and dates. A fresh MailSyncTestSetup per test supplies the context and is closed
 * afterwards.
 */
package com.meltarix.portal.android.mail.mailsync

import com.meltarix.portal.android.mail.mailsync.data.MessageDataExtractor
import com.meltarix.portal.android.mail.mailsync.network.MailSyncNetworkCommunicator
import com.meltarix.portal.android.mail.mailsync.response.DiscountOffer
import com.meltarix.portal.android.mail.mailsync.response.RestMessageHeaderResponse
import com.meltarix.portal.android.mail.mailsync.response.RestMessagesHeadersListResponse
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
 * The rules the mail sync rests on: reading the JSON of a message header and extracting its header
 * fields.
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

    /**
     * Uses the same mapper as MailSyncNetworkCommunicator, so the field mapping under test is the
     * one sync reads with.
     */
    private fun parse(json: JSONObject): RestMessageHeaderResponse =
        MailSyncNetworkCommunicator.objectMapper.readValue(json.toString(), RestMessageHeaderResponse::class.java)

    /**
     * setMessage must come before any extract call, and each call builds a new extractor.
     */
    private fun extractor(json: JSONObject) =
        MessageDataExtractor(setup.component.applicationContext).apply { setMessage(parse(json)) }

    @Test
    fun headerJsonIsReadWithPromotionPropertiesDiscountOffersAndAttachments() {
        // The second card has an empty image and the second offer an empty code. After parsing,
        // only the first card and the first offer are expected to remain.
        val promotion = JSONArray()
            .put(JSONObject().put("@type", "PromotionCard").put("image", "https://img/1.png"))
            .put(JSONObject().put("@type", "PromotionCard").put("image", ""))
            .put(JSONObject().put("@type", "DiscountOffer").put("discountCode", "SAVE10").put("description", "10 off").put("url", "x"))
            .put(JSONObject().put("@type", "DiscountOffer").put("discountCode", ""))
        val message = MailBackend.StubMessage("7", "INBOX", 1000L, promotionData = promotion.toString()).apply {
            read = true
            // An encrypted-version part and an inline text part. After parsing, only a.txt is
            // listed, and hasAttachments is true while hasNonInlineAttachments is false.
            attachments.add(MailBackend.StubAttachment("application/pgp-encrypted", "version", 10))
            attachments.add(MailBackend.StubAttachment("text/plain", "a.txt", 10, inline = true))
        }
        val json = message.toJson()
        // The extra unknownField shows that parsing does not fail on fields it does not know.
        json.getJSONObject("attribute").put("new", true).put("unknownField", 1)
        json.put("mailURI", "mail/7")

        val parsed = parse(json)

        // The parsed mailURI comes back with ../../ in front of what the JSON held.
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
        // From holds a quoted display name, and to mixes a bare address with a named one. Cc is
        // empty, and priority is removed to reach its fallback. The subject is 600 characters
        // padded with spaces on both ends.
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
        // The named recipient comes back with its name quoted and the bare address as is, joined
        // by a comma and space.
        assertEquals("bob@example.com, \"Carl\" <carl@example.com>", extractor.extractTo())
        // An empty cc array gives an empty string rather than null.
        assertEquals("", extractor.extractCc())
        assertEquals("reply@example.com", extractor.extractReplyTo())
        // Trimmed and then cut to 512 characters, so no padding is left at the start.
        assertEquals("s".repeat(512), extractor.extractSubject())
        // With no priority in the header, the extractor falls back to 3.
        assertEquals(3, extractor.extractPriority())
        // The sent date comes from sentDate (4000), and the internal date from the message's 5000.
        assertEquals(4000L, extractor.extractSentDate())
        assertEquals(5000L, extractor.extractInternalDate())
        assertNull(extractor.extractTrustedCheckId())

        val noSender = MailBackend.StubMessage("2", "INBOX", 1L).toJson()
        noSender.getJSONObject("mailHeader").remove("from")
        // Without a from header, both the sender and the from field give the "No sender" text.
        assertEquals("No sender", extractor(noSender).extractSender())
        assertEquals("No sender", extractor(noSender).extractFrom())
    }
}
