package com.meltarix.portal.stubs

import android.content.Intent
import com.meltarix.portal.cloud.CloudAppHandOver

/**
 * Stand-in for the cloud storage app (not the real app): it takes the "save to cloud" hand-over
 * Intent and keeps what it carried.
 */
class CloudAppStandIn {

    data class HandOver(
        val uploadUri: String?,
        val attachmentName: String?,
        val attachmentId: Long,
        val accountUuid: String?
    )

    val received = java.util.concurrent.CopyOnWriteArrayList<HandOver>()

    /** Takes one hand-over; an Intent for another app or action is refused (null). */
    fun receive(intent: Intent): HandOver? {
        if (intent.`package` != CloudAppHandOver.CLOUD_APP_PACKAGE ||
            intent.action != CloudAppHandOver.ACTION_SAVE_TO_CLOUD
        ) {
            return null
        }
        val handOver = HandOver(
            intent.getStringExtra(CloudAppHandOver.EXTRA_UPLOAD_URI),
            intent.getStringExtra(CloudAppHandOver.EXTRA_ATTACHMENT_NAME),
            intent.getLongExtra(CloudAppHandOver.EXTRA_ATTACHMENT_ID, -1),
            intent.getStringExtra(CloudAppHandOver.EXTRA_ACCOUNT_UUID)
        )
        received.add(handOver)
        return handOver
    }
}
