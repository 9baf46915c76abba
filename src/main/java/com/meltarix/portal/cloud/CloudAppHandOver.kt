package com.meltarix.portal.cloud

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import com.meltarix.portal.ui.attachment.preview.AttachmentSaveToCloudEvent

/**
 * Stand-in for the hand-over to the cloud storage app (not the real cloud app's interface): the
 * attachment's temporary URL, its name and the account's credentials go to the cloud app package
 * as extras of one Intent.
 */
object CloudAppHandOver {

    /**
     * setPackage limits the intent to activities of this package.
     */
    const val CLOUD_APP_PACKAGE = "com.meltarix.portal.cloudapp"
    /**
     * The cloud app must handle this action, and both sides must keep these strings equal.
     */
    const val ACTION_SAVE_TO_CLOUD = "com.meltarix.portal.cloudapp.action.SAVE_TO_CLOUD"
    /**
     * The receiving app reads the extras by these keys.
     */
    const val EXTRA_UPLOAD_URI = "uploadUri"
    const val EXTRA_ATTACHMENT_NAME = "attachmentName"
    const val EXTRA_ATTACHMENT_ID = "attachmentId"
    const val EXTRA_ACCOUNT_UUID = "accountUuid"
    const val EXTRA_ANDROID_ACCOUNT = "androidAccount"
    const val EXTRA_MOBILE_CONTEXT_ENDPOINT = "mobileContextEndpoint"

    /**
     * NEW_TASK lets a non-Activity context start the cloud app.
     */
    @JvmStatic
    fun createIntent(event: AttachmentSaveToCloudEvent): Intent =
        Intent(ACTION_SAVE_TO_CLOUD)
            .setPackage(CLOUD_APP_PACKAGE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(EXTRA_UPLOAD_URI, event.uploadUri)
            .putExtra(EXTRA_ATTACHMENT_NAME, event.attachmentName)
            .putExtra(EXTRA_ATTACHMENT_ID, event.attachmentId)
            .putExtra(EXTRA_ACCOUNT_UUID, event.credentials.accountUuid)
            .putExtra(EXTRA_ANDROID_ACCOUNT, event.credentials.androidAccount)
            .putExtra(EXTRA_MOBILE_CONTEXT_ENDPOINT, event.credentials.mobileContextEndpoint)

    /** Starts the cloud app with the attachment; false when no cloud app is installed. */
    @JvmStatic
    fun handOver(context: Context, event: AttachmentSaveToCloudEvent): Boolean =
        try {
            // Throws ActivityNotFoundException when the package is missing or does not handle the
            // action.
            context.startActivity(createIntent(event))
            true
        } catch (e: ActivityNotFoundException) {
            // Only ActivityNotFoundException is caught; any other exception reaches the caller.
            false
        }
}
