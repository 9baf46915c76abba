package com.meltarix.portal.ui.maildetails

import com.meltarix.portal.ui.attachment.Attachment

/**
 * Keeps an attachment only when it is not inline.
 */
private object NonInlineAttachmentFilter : (Attachment) -> Boolean {
    /**
     * An inline attachment gives false, so a filter that uses this drops it.
     */
    override operator fun invoke(attachment: Attachment): Boolean = !attachment.isInline
}
