package com.meltarix.portal.featuretoggle

import com.meltarix.portal.cocosconfig.network.FeaturesJson

/**
 * The app's feature toggles, each read from its key of the feature config ([FeaturesJson]).
 * MAIL_SYNC_ERROR_TRACKING has no key in the config and is always on.
 */
enum class FeatureEnum(val isEnabledIn: (FeaturesJson) -> Boolean) {
    /**
     * Each lambda reads one flag of the FeaturesJson it is given, so a feature follows whatever
     * config FeatureManager holds at the moment of the call.
     */
    ATTACHMENT_PREVIEW({ it.attachmentPreview }),
    PDF_ATTACHMENT_PREVIEW({ it.pdfAttachmentPreview }),
    POST_AVISE({ it.postAviseEnabled }),
    HIGHLIGHT_MODULE({ it.highlightModule }),
    BREAKING_NEWS_ALWAYS_SUBSCRIBED({ it.breakingNewsAlwaysSubscribed }),
    ONE_INBOX({ it.oneInbox }),
    IAP_UPSELL({ it.iapUpselling }),
    FORCE_APP_UPDATE({ it.forceAppUpdate }),
    NEWSLETTER_WEB_VIEW({ it.newsletterWebview }),
    SMART_FOLDER_API({ it.smartFolderApi }),
    NEW_NAV_DRAWER({ it.newNavDrawer }),
    NET_ID({ it.netId }),
    ONE_INBOX_RAMP_UP({ it.oneInboxRampUp }),
    TRAFFIC_CONTROL({ it.trafficControlEnabled }),
    FULL_TEXT_SEARCH({ it.fullTextSearchEnabled }),
    LOGIN_VERIFICATION({ it.loginVerificationEnabled }),
    LOGIN_VERIFICATION_PROMPT({ it.loginVerificationPromptEnabled }),
    /**
     * No config key backs this one, so it stays on whatever the server sends.
     */
    MAIL_SYNC_ERROR_TRACKING({ true }),
}
