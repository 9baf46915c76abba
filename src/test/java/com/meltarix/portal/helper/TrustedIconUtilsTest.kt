/*
 * Checks how TrustedIconUtils turns a mail's security block and the account's PAC into seal and
 * brand logo URLs, and how it picks a density bucket for the screen. accountWithPac saves an
 * account and serves it a PAC whose URI templates hold {base}, <resolution> and <uuid>
 * placeholders. mail parses a JSON security fragment into a RestMessageHeaderResponse. The
 * expected URLs show {base} replaced by the stub server's address, <resolution> by a size taken
 * from the screen density and <uuid> by the mail's logoId.
 */
package com.meltarix.portal.helper

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.meltarix.portal.account.Account
import com.meltarix.portal.android.mail.mailsync.response.RestMessageHeaderResponse
import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.model.TrustedIconUrl
import com.meltarix.portal.stubs.StubServerRule

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class TrustedIconUtilsTest {

    private val component = ComponentProvider.getApplicationComponent()
    private val context = component.applicationContext
    @get:Rule
    val stubServer = StubServerRule()
    private val server get() = stubServer.server
    /**
     * Unknown properties are ignored, so the short JSON fragments here need not cover every field
     * of RestMessageHeaderResponse.
     */
    private val mapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    private fun accountWithPac(): Account {
        val account = component.preferences.newAccount().apply {
            email = "user@example.org"
            save(component.preferences)
        }
        // The PAC is keyed by the account's uuid, so the stub server serves it for this account.
        server.accounts.pacs[account.uuid] = JSONObject()
            .put("siegelLogoUri", "{base}/logos/seal/<resolution>.png")
            .put("brandLogoUri", "{base}/logos/brand/<uuid>/<resolution>.png")
        return account
    }

    /**
     * Wraps the fragment as the value of security. Callers pass either a whole object or
     * trustedSecurity extended with more fields and a closing brace.
     */
    private fun mail(security: String): RestMessageHeaderResponse =
        mapper.readValue("""{"security": $security}""", RestMessageHeaderResponse::class.java)

    /**
     * Deliberately left without its closing brace, so each test can append logoId and brandLogo
     * before closing the object.
     */
    private val trustedSecurity =
        """{"senderTrusted": true, "trustedSenderOpenMailSealURI": "o", "trustedSenderInboxMailSealURI": "i""""

    @Test
    @Config(qualifiers = "xxhdpi")
    fun trustedSenderGetsSealAndBrandUrlsFromThePacSizedForTheScreen() {
        // The trailing slash is removed because the templates already put a slash after {base}.
        val base = server.baseUrl.removeSuffix("/")
        val icons = TrustedIconUtils.getInstance(accountWithPac())

        // Under xxhdpi the seal resolves to 48x48 and the brand logo to 264x48.
        assertEquals(
            TrustedIconUrl("$base/logos/seal/48x48.png", "$base/logos/brand/logo-7/264x48.png"),
            icons.initTrustedMailIcons(mail("""$trustedSecurity, "logoId": "logo-7", "brandLogo": true}""")),
        )
        // without a brand logo permission the brand URL is left out
        assertEquals(
            TrustedIconUrl("$base/logos/seal/48x48.png", null),
            icons.initTrustedMailIcons(mail("""$trustedSecurity, "logoId": "logo-7"}""")),
        )
        // An untrusted sender gets null rather than a TrustedIconUrl with empty fields.
        assertNull(icons.initTrustedMailIcons(mail("""{"senderTrusted": false}""")))
    }

    @Test
    @Config(qualifiers = "420dpi")
    fun screenDensityIsRoundedUpToTheNextSupportedBucket() {
        // 420dpi is 2.625 times the 160dpi baseline, and it is rounded up to the 3x bucket rather
        // than down to 2x.
        assertEquals(3f, TrustedIconUtils().getSupportedDensity(context), 0f)
    }
}
