package com.meltarix.portal.ui.maildetails

import com.meltarix.portal.ui.attachment.Attachment

/**
 * Keeps an attachment only when its fifteenth component flag is false.
 */
private object MailViewFragmentViewModelLoadAttachments3 : (Attachment) -> Boolean {
    override operator fun invoke(it: Attachment): Boolean = !it.component15()
}
