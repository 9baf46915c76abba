/*
 * Passes the attachment list through unchanged, typed as an Iterable rather than a List.
 */
package com.meltarix.portal.ui.maildetails

import com.meltarix.portal.ui.attachment.Attachment

private object AttachmentListFlattener : (List<Attachment>) -> Iterable<Attachment> {
    override operator fun invoke(attachments: List<Attachment>): Iterable<Attachment> = attachments
}
