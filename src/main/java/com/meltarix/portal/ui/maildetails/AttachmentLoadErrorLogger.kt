/*
 * Logs a fixed debug message when fetching attachments fails, and ignores the throwable itself.
 */
package com.meltarix.portal.ui.maildetails

import timber.log.Timber

private object AttachmentLoadErrorLogger : (Throwable) -> Unit {
    override operator fun invoke(throwable: Throwable) {
        Timber.d("Error fetching attachments")
    }
}
