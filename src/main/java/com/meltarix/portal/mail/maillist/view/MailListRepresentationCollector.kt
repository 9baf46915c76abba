/*
 * Updates the mail list fragment's controls for each emitted list representation. Swipe-to-refresh
 * is enabled only for folders, and the floating action button container is hidden in trash, spam
 * or search results. The swipe change happens directly in emit, while the button update is
 * launched on the fragment's lifecycle scope.
 */
package com.meltarix.portal.mail.maillist.view

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.meltarix.portal.mail.maillist.data.FolderRepresentation
import com.meltarix.portal.mail.maillist.data.MailListRepresentation
import com.meltarix.portal.mail.maillist.data.SearchQueryRepresentation
import com.meltarix.portal.mail.maillist.databinding.MailListFragmentBinding
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class MailListRepresentationCollector(
    private val fragment: MailListFragment,
    private val binding: MailListFragmentBinding
) : FlowCollector<MailListRepresentation?> {
    override suspend fun emit(value: MailListRepresentation?) {
        // A null value leaves swipe-to-refresh unchanged, but the launched block still updates the
        // button.
        if (value != null) {
            binding.swipeContainer.isEnabled = value is FolderRepresentation
        }
        fragment.lifecycleScope.launch {
            val hideFab = fragment.viewModel.isTrashOrSpamFolder() || value is SearchQueryRepresentation
            // If the fragment's binding is null when this runs, the visibility change is skipped.
            fragment.binding?.fabContainer?.visibility = if (hideFab) {
                View.GONE
            } else {
                View.VISIBLE
            }
            if (!hideFab) {
                // Outside trash, spam and search results, dismiss any delete confirmation overlay.
                fragment.hideDeleteConfirmationOverlayOnMailItem()
            }
        }
    }
}
