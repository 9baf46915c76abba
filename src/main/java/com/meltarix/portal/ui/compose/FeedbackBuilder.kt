/*
 * Builds a plain-text diagnostic report for feedback messages from the app, the device and,
 * optionally, each account. getFeedbackText joins four sections, each built by a private method
 * from string-resource labels, injected providers, Build constants and system services. Two
 * sections, accounts and app settings, are only added when the feedback-details preference allows
 * it. No results are cached, so every call reads the current state again. Boolean values pass
 * through boolToString, so they appear as localized enabled/disabled words rather than true/false.
 */
package com.meltarix.portal.ui.compose

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.webkit.WebView

import androidx.core.app.NotificationManagerCompat

import com.google.android.gms.common.GoogleApiAvailability
import com.meltarix.portal.MailApplication
import com.meltarix.portal.account.Account
import com.meltarix.portal.account.Preferences
import com.meltarix.portal.android.mail.compose.ui.dialog.DeleteDraftDialogPreferences
import com.meltarix.portal.billing.BillingProduct
import com.meltarix.portal.billing.BillingUserInventory
import com.meltarix.portal.cocosconfig.CocosBucketProvider
import com.meltarix.portal.core.restmail.RESTPushRegistrar
import com.meltarix.portal.featuretoggle.FeatureEnum
import com.meltarix.portal.featuretoggle.FeatureManager
import com.meltarix.portal.featuretoggle.features.SmartCategoriesForInboxAdProvider
import com.meltarix.portal.helper.VersionCodeProvider
import com.meltarix.portal.helper.versionhistory.PrefsAppVersionHistoryFactory
import com.meltarix.portal.mail.BuildConfig
import com.meltarix.portal.manager.PayMailManager
import com.meltarix.portal.manager.TrafficControlPreferencesWrapper
import com.meltarix.portal.network.interceptor.TrafficControlInterceptor
import com.meltarix.portal.trackingcrashes.CrashManager
import com.meltarix.portal.ui.dialog.ConfirmDeletePreferences
import com.meltarix.portal.ui.preferences.GeneralSettings

import de.web.mobile.android.mail.R

import timber.log.Timber

/**
 * All collaborators are passed in through the constructor and the class keeps no mutable state of
 * its own, so calling getFeedbackText repeatedly is independent per call.
 */
class FeedbackBuilder(
    private val context: Context,
    private val crashManager: CrashManager,
    private val versionCodeProvider: VersionCodeProvider,
    private val preferences: Preferences,
    private val cocosBucketProvider: CocosBucketProvider,
    private val deleteDraftDialogPreferences: DeleteDraftDialogPreferences,
    private val confirmDeletePreferences: ConfirmDeletePreferences,
    private val billingUserInventory: BillingUserInventory,
    private val payMailManager: PayMailManager,
    private val featureManager: FeatureManager,
    private val smartCategoriesForInboxAdProvider: SmartCategoriesForInboxAdProvider,
    private val trafficControlPreferencesWrapper: TrafficControlPreferencesWrapper
) {

    fun getFeedbackText(): String {
        val generalSettings = context.getSharedPreferences(GeneralSettings.PREFERENCES_NAME, Context.MODE_PRIVATE)
        // Account details and app settings are only included when the user allows it
        val sendDetails = generalSettings.getBoolean(GeneralSettings.KEY_FEEDBACK_SEND_DETAILS, true)
        // The sections are interpolated before trimIndent runs. When sendDetails is false, the
        // last two placeholders become empty strings and only blank lines remain in their place.
        return """

        ${getAppInfo()}
        ${getDeviceInfo()}
        ${if (sendDetails) getAccountSpecificInformation() else ""}
        ${if (sendDetails) getAppSetting() else ""}
            """.trimIndent()
    }

    /**
     * Gathers every value first and then formats them into one block under a "----" separator,
     * with labelled sub-headers for Play Services, Subscription and Various.
     */
    private fun getAppInfo(): String {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val versionHistory = PrefsAppVersionHistoryFactory()
            .appVersionHistoryInfo(context)

        val feedbackVersion = context.getString(R.string.feedback_version)
        // The version line reads as label, VERSION_NAME, the version code in parentheses, then the
        // extra resource text.
        val versionCode = versionCodeProvider.provideVersionCode()
        val feedbackVersionExtra = context.getString(R.string.feedback_version_extra)
        // isGooglePlayServicesAvailable returns a ConnectionResult status code, and getErrorString
        // turns that code into readable text for the report.
        val playServicesStatus = googleApiAvailability.getErrorString(googleApiAvailability.isGooglePlayServicesAvailable(context))
        // A new RESTPushRegistrar is created on every call just to read the current messaging URN.
        val fcmURN = RESTPushRegistrar().getFirebaseMessagingURN()
        val hasAdFree = billingUserInventory.hasProduct(BillingProduct.ADFREE)
        val sku = billingUserInventory.purchasedProductId
        val isPayMailCustomer = payMailManager.isPayMailCustomer
        val versionHistoryString = versionHistory.versionHistory()
        val bucket = cocosBucketProvider.bucket

        // The same three request types (MAIL_HEADERS, MAIL_BODY, TRACKING2) appear twice in the
        // block. Their waiting times are read here, while their remaining timeout periods are
        // computed inside the template below.
        val tcMail = trafficControlPreferencesWrapper
            .getWaitingTime(TrafficControlInterceptor.RequestType.MAIL_HEADERS)
        val tcBody = trafficControlPreferencesWrapper
            .getWaitingTime(TrafficControlInterceptor.RequestType.MAIL_BODY)
        val tcTrack = trafficControlPreferencesWrapper
            .getWaitingTime(TrafficControlInterceptor.RequestType.TRACKING2)

        return """
            
            ----
            $feedbackVersion: ${BuildConfig.VERSION_NAME} ($versionCode) $feedbackVersionExtra

            -- Play Services --
            PS Status: $playServicesStatus
            FCM: $fcmURN

            -- Subscription --
            IAP: $hasAdFree
            SKU: $sku
            Paymail: $isPayMailCustomer

            -- Various --
            Version History: $versionHistoryString
            Cocos Bucket: $bucket
            Backoff mail: $tcMail
            Backoff body: $tcBody
            Backoff tracking2: $tcTrack
            Backoff ends mail: ${
            trafficControlPreferencesWrapper
                .periodUntilTrafficControlTimeOut(TrafficControlInterceptor.RequestType.MAIL_HEADERS)
        }
            Backoff ends body: ${
            trafficControlPreferencesWrapper
                .periodUntilTrafficControlTimeOut(TrafficControlInterceptor.RequestType.MAIL_BODY)
        }
            Backoff ends tracking2: ${
            trafficControlPreferencesWrapper
                .periodUntilTrafficControlTimeOut(TrafficControlInterceptor.RequestType.TRACKING2)
        }
            """.trimIndent()
    }

    /**
     * Produces the "-- Device --" block of API level, hardware names, OS build, locale, WebView,
     * power-save, notification and activity-finishing state, plus the crash manager's device
     * identifier.
     */
    private fun getDeviceInfo(): String {
        val feedbackApi = context.getString(R.string.feedback_api)
        val apiLevel = Build.VERSION.SDK_INT
        val feedbackDevice = context.getString(R.string.feedback_device)
        val device = Build.DEVICE
        // DEVICE and MODEL are printed with no separator and PRODUCT is added in parentheses. For
        // example, device "abc", model "X1" and product "p" give "abcX1 (p)".
        val model = Build.MODEL
        val product = Build.PRODUCT
        val feedbackSystem = context.getString(R.string.feedback_system)
        // The JVM "os.version" property is followed directly by the incremental build in
        // parentheses, with no space between them.
        val osVersion = System.getProperty("os.version")
        val osIncrementalVersion = Build.VERSION.INCREMENTAL
        val feedbackLocale = context.getString(R.string.feedback_locale)
        // configuration.locale is deprecated but still yields a single primary locale, which is
        // why the deprecation warning is suppressed here.
        @Suppress("DEPRECATION") val locale = context.resources.configuration.locale
        val webViewVersion = getWebViewVersion()
        val powerSaveModeStatus = getPowerSaveModeStatus()
        val notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        val afa = getAlwaysFinishActivitiesSetting(context)
        val deviceIdentifier = crashManager.getDeviceIdentifier()
        return """
            
            -- Device --
            $feedbackApi: $apiLevel
            $feedbackDevice: $device$model ($product)
            $feedbackSystem: $osVersion($osIncrementalVersion)
            $feedbackLocale: $locale
            Webview: $webViewVersion
            PowerSaveMode: $powerSaveModeStatus
            Notifications enabled: $notificationsEnabled
            AFA: $afa
            Device identifier: $deviceIdentifier
            """.trimIndent()
    }

    /**
     * Formats the WebView provider as "package:version". Because both safe calls sit inside the
     * template, a null package prints "null:null". Any exception is logged and replaced by an
     * empty string, so the report is still built.
     */
    private fun getWebViewVersion(): String {
        return try {
            val currentWebViewPackage = WebView.getCurrentWebViewPackage()
            "${currentWebViewPackage?.packageName}:${currentWebViewPackage?.versionName}"
        } catch (e: Exception) {
            Timber.e(e, "Cannot get version of Android System WebView")
            ""
        }
    }

    /**
     * Returns "on" or "off". If getting the service, the cast or the query throws, it logs the
     * error and returns "unknown" instead of failing the report.
     */
    private fun getPowerSaveModeStatus(): String {
        return try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (powerManager.isPowerSaveMode) {
                "on"
            } else {
                "off"
            }
        } catch (e: Exception) {
            Timber.e(e, "Cannot get if power save mode is turned on")
            "unknown"
        }
    }

    /**
     * Settings.Global.getInt returns the given default when the setting is not defined or is not
     * an integer, so -1 in the report means the value was unavailable.
     */
    private fun getAlwaysFinishActivitiesSetting(context: Context): Int {
        return Settings.Global.getInt(
            context.contentResolver,
            Settings.Global.ALWAYS_FINISH_ACTIVITIES, -1
        )
    }

    /**
     * Writes the "-- Accounts --" header and then one block per account, in the order
     * availableAccounts returns them. An empty list leaves just the header.
     */
    private fun getAccountSpecificInformation(): String {
        val availableAccounts = preferences.availableAccounts
        return buildString {
            append("\n")
            append("-- Accounts --")
            append("\n")

            for (currentAccount in availableAccounts) {
                writeSettingsForAccount(this, currentAccount)
            }
        }
    }

    /**
     * Each block has the form "email {", then one labelled line per setting, then "}", all
     * appended to the caller's builder.
     */
    private fun writeSettingsForAccount(text: StringBuilder, currentAccount: Account) {
        text.append(currentAccount.email)
        text.append(" {\n")

        text.append("Brand: ")
        text.append(currentAccount.euebrand)
        text.append('\n')

        text.append(context.getString(R.string.account_settings_switch_external_media_title))
        text.append(": ")
        // The flag is inverted before printing, so the label shows the opposite of
        // isLoadExternalContentEnabled: an account returning true is printed with the disabled
        // word.
        var loadExternalContentEnabled = currentAccount.isLoadExternalContentEnabled()
        loadExternalContentEnabled = !loadExternalContentEnabled
        text.append(boolToString(loadExternalContentEnabled))
        text.append('\n')

        text.append(context.getString(R.string.account_settings_automatic_sync_label))
        text.append(": ")
        text.append(boolToString(currentAccount.isUsingPush))
        text.append('\n')

        // Track and Trace and Newsletter lines are only written when the flag is true, so they
        // always show the enabled word; a missing line means the flag was false.
        if (currentAccount.isTrackAndTraceActive) {
            text.append("Track and Trace: ")
            text.append(boolToString(currentAccount.isTrackAndTraceActive))
            text.append('\n')
        }

        if (currentAccount.isSmartInboxNewsletterActive) {
            text.append("Newsletter: ")
            text.append(boolToString(currentAccount.isSmartInboxNewsletterActive))
            text.append('\n')
        }

        // The IAP line is skipped both for a null id and for an empty one.
        currentAccount.obfuscatedUserIdForIAP?.let {
            if (it.isNotEmpty()) {
                text.append("IAP Id: ")
                text.append(currentAccount.obfuscatedUserIdForIAP)
                text.append('\n')
            }
        }

        // The value comes from the provider rather than from the account, so every account block
        // shows the same categories.
        text.append("categories to display ads: ")
        text.append(smartCategoriesForInboxAdProvider.getSmartCategoriesAllowedToDisplayAds())
        text.append('\n')

        // When the test group is empty, the line starts directly with "(". Group "B" with inbox
        // state S gives "B (S)".
        val testGroup = getTestGroup(currentAccount)
        if (testGroup.isNotEmpty()) {
            text.append(testGroup)
            text.append(" ")
        }
        text.append("(")
        text.append(oneInboxFeatureState(currentAccount))
        text.append(")")
        text.append('\n')
        text.append("}")
        text.append('\n')
    }

    /**
     * Reports ONE_INBOX as the per-account activation result, followed by its inputs: ccs is the
     * global feature flag, pcs is the account's isOneInboxActive and usr is isOneInboxChosen. For
     * example: "false(ccs:true&pcs:false&usr:false)".
     */
    private fun oneInboxFeatureState(currentAccount: Account): String {
        return "${
            featureManager.isFeatureActivatedForAccount(
                currentAccount,
                FeatureEnum.ONE_INBOX
            )
        }" +
            "(ccs:${featureManager.isFeatureEnabled(FeatureEnum.ONE_INBOX)}" +
            "&pcs:${currentAccount.isOneInboxActive}" +
            "&usr:${currentAccount.isOneInboxChosen})"
    }

    /**
     * Lists three app-wide toggles under "-- App Settings --": screenshots read from
     * MailApplication, mail delete confirmation and draft delete dialog, each labelled by its
     * settings-screen title.
     */
    private fun getAppSetting(): String {
        return """

            -- App Settings --
            ${context.getString(R.string.setting_screenshot_title)}: ${boolToString(MailApplication.isScreenshotsEnabled())}
            ${context.getString(R.string.settings_mail_delete_confirmation_title)}: ${boolToString(confirmDeletePreferences.showDeleteConfirmation)}
            ${context.getString(R.string.settings_draft_delete_confirmation_title)}: ${boolToString(deleteDraftDialogPreferences.showDeleteDraftDialog)}
            """.trimIndent()
    }

    /**
     * Uses localized resources, so the words in the report follow the app's current language.
     */
    private fun boolToString(bool: Boolean): String {
        return if (bool) context.getString(R.string.enabled) else context.getString(R.string.disabled)
    }

    companion object {
        /**
         * Being in the companion, this can be called without a FeedbackBuilder instance. A null
         * testgroupString becomes an empty string, which writeSettingsForAccount then omits.
         */
        fun getTestGroup(userAccount: Account) = userAccount.testgroupString.orEmpty()
    }
}
