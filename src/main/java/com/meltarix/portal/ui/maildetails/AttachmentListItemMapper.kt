/*
 * Converts attachments into bottom-view list item representations, leaving all of the mapping to
 * AttachmentListItemRepresentation.Converter.fromAttachmentList.
 */
package com.meltarix.portal.ui.maildetails

import com.meltarix.portal.ui.attachment.Attachment
import com.meltarix.portal.ui.attachment.bottomview.AttachmentListItemRepresentation

private object AttachmentListItemMapper : (List<Attachment>) -> List<AttachmentListItemRepresentation> {
    override operator fun invoke(attachments: List<Attachment>):
            List<AttachmentListItemRepresentation> = AttachmentListItemRepresentation.Converter.fromAttachmentList(attachments)
}
