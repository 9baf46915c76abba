/*
 * Holds on/off feature flags read from a JSON object, with each constructor parameter bound to one
 * JSON key through Jackson's @JsonProperty. Every flag is a non-null Boolean whose Kotlin default
 * is false, so any instance built without a value for a flag has that feature off.
 */
package com.meltarix.portal.cocosconfig.network

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Two Kotlin names differ from their JSON keys: postAviseEnabled reads "postAvise" and
 * iapUpselling reads "iapUpsell", so renaming a property must leave its annotation's key as it is.
 * Being a data class, equals, hashCode and copy cover all seventeen flags.
 */
data class FeaturesJson(
        @JsonProperty("attachmentPreview")
        val attachmentPreview: Boolean = false,
        @JsonProperty("pdfAttachmentPreview")
        val pdfAttachmentPreview: Boolean = false,
        @JsonProperty("postAvise")
        val postAviseEnabled: Boolean = false,
        @JsonProperty("highlightModule")
        val highlightModule: Boolean = false,
        @JsonProperty("breakingNewsAlwaysSubscribed")
        val breakingNewsAlwaysSubscribed: Boolean = false,
        @JsonProperty("oneInbox")
        val oneInbox: Boolean = false,
        @JsonProperty("iapUpsell")
        val iapUpselling: Boolean = false,
        @JsonProperty("forceAppUpdate")
        val forceAppUpdate: Boolean = false,
        @JsonProperty("newsletterWebview")
        val newsletterWebview: Boolean = false,
        @JsonProperty("smartFolderApi")
        val smartFolderApi: Boolean = false,
        @JsonProperty("newNavDrawer")
        val newNavDrawer: Boolean = false,
        @JsonProperty("netId")
        val netId: Boolean = false,
        @JsonProperty("oneInboxRampUp")
        val oneInboxRampUp: Boolean = false,
        @JsonProperty("trafficControlEnabled")
        val trafficControlEnabled: Boolean = false,
        @JsonProperty("fullTextSearchEnabled")
        val fullTextSearchEnabled: Boolean = false,
        @JsonProperty("loginVerificationEnabled")
        val loginVerificationEnabled: Boolean = false,
        @JsonProperty("loginVerificationPromptEnabled")
        val loginVerificationPromptEnabled: Boolean = false)
