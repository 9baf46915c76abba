package com.meltarix.portal.android.lib.rest

import org.json.JSONObject

/**
 * Reads an account's PAC (the mobile context the server sends for each account): its feature
 * flags, test groups and URL templates. A missing or null value reads as null.
 */
class PacExposer(private val pac: JSONObject) {

    /**
     * has() alone is not enough: a JSON null is present, and get() would return JSONObject.NULL,
     * whose text is "null". Numbers and booleans come back as text, for example true gives "true".
     */
    private fun value(key: String): String? = if (pac.has(key) && !pac.isNull(key)) pac.get(key).toString() else null

    /** "true", "false" or null when the PAC does not say. */
    fun showAdvertising(): String? = value("showAdvertising")

    /**
     * Only a value reading "true", in any case, counts; missing, null or other text gives false.
     */
    val isPayMail: Boolean
        get() = "true".equals(value("payMail"), ignoreCase = true)

    val trackAndTraceV3IsActive: String? get() = value("trackAndTraceV3IsActive")

    val ordersIsActive: String? get() = value("ordersIsActive")

    val newslettersIsActive: String? get() = value("newslettersIsActive")

    val socialMediaIsActive: String? get() = value("socialMediaIsActive")

    val socialMediaTestgroup: String? get() = value("socialMediaTestgroup")

    val newsletterWebViewIsActive: String? get() = value("newsletterWebViewIsActive")

    val newsletterWebViewUri: String? get() = value("newsletterWebViewUri")

    val newsletterWebViewTestGroup: String? get() = value("newsletterWebViewTestGroup")

    /** URL template of the trusted sender seal, with a "<resolution>" placeholder. */
    val siegelLogoUri: String? get() = value("siegelLogoUri")

    /** URL template of a trusted sender's brand logo, with "<uuid>" and "<resolution>" placeholders. */
    val brandLogoUri: String? get() = value("brandLogoUri")
}
