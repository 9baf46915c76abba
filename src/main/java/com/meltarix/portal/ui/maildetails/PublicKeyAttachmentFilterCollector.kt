/*
 * Wraps a downstream FlowCollector and passes an emitted attachment on only when the view model's
 * account has PGP enabled and the attachment repository sees the attachment as a public key file.
 */
package com.meltarix.portal.ui.maildetails

import com.meltarix.portal.ui.attachment.Attachment
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST", "TooGenericExceptionCaught", "NestedBlockDepth", "LongMethod")
class PublicKeyAttachmentFilterCollector<T> (
    private val collector: FlowCollector<T>,
    private val viewModel: MailViewFragmentViewModel
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Each value is cast to Attachment, so T must be Attachment, and the second component of
        // the destructured value is the file name.
        val (_, name) = value as Attachment
        val contentType = value.contentType
        if (viewModel.getAccount()!!.isPgpEnabled && viewModel.attachmentRepository
            .isAttachmentPublicKeyFile(contentType, name)
        ) {
            collector.emit(value)
        }
    }
}
