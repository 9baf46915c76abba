package com.meltarix.portal.ui.maildetails.viewitem

import com.meltarix.portal.android.lib.util.Optional

/**
 * The body the mail view shows: a file URI of the downloaded body (shown in a web view), or the
 * text of the mail, with the mail's body download state.
 */
class MailBodyItem(bodyUri: String?, val content: String?, val bodyDownloaded: Int?) {

    /**
     * A null URI becomes an empty Optional.
     */
    val bodyUri: Optional<String> = Optional.ofNullable(bodyUri)

    /** The body download is still running (state 3). */
    val isLoading: Boolean
        get() = bodyDownloaded == BODY_DOWNLOADING

    /**
     * Only state 3 counts as loading. Any other value, null included, does not.
     */
    companion object {
        /** The full body was downloaded into a file. */
        const val BODY_DOWNLOADED = 1

        /** The body is being downloaded. */
        const val BODY_DOWNLOADING = 3

        /** The download failed; only the stored text body can be shown. */
        const val BODY_DOWNLOAD_FAILED = 4
    }
}
