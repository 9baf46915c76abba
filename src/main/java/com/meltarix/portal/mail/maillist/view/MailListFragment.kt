package com.meltarix.portal.mail.maillist.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.os.BundleCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.meltarix.portal.android.mail.tracking.TrackingData
import com.meltarix.portal.android.mail.tracking.VisibleItemCallback
import com.meltarix.portal.android.mail.tracking.VisibleItemTracker
import com.meltarix.portal.android.mail.types.FolderTypes
import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.mail.maillist.MailListModule
import com.meltarix.portal.mail.maillist.databinding.MailListFilterMenuBinding
import com.meltarix.portal.mail.maillist.databinding.MailListFragmentBinding
import com.meltarix.portal.model.Folder
import com.meltarix.portal.smartinbox.newsletter.teaser.NewsletterTeaserSmartViewFragment
import com.meltarix.portal.smartinbox.ui.ActionableSmartInboxHeaderFragment
import com.meltarix.portal.smartinbox.ui.SmartInboxHeaderFragment
import com.meltarix.portal.ui.maillist.viewmodel.MailFilter
import com.meltarix.portal.ui.maillist.viewmodel.MailListViewModel

import kotlinx.coroutines.launch

/**
 * The mail list of one folder of an account: its mails (and inbox ads), the filter switches,
 * pull-to-refresh, loading more at the end, the smart inbox header of a smart category and the
 * tracking of visible rows.
 */
class MailListFragment : Fragment(), VisibleItemCallback {

    /**
     * Set in onCreate; the adapter's click lambda reads it only when a row is clicked, which is
     * after that.
     */
    lateinit var viewModel: MailListViewModel
        private set

    var binding: MailListFragmentBinding? = null
        private set

    private var filterMenuBinding: MailListFilterMenuBinding? = null

    /**
     * The adapter lives as long as the fragment, not the view. binding?.root is null on a click
     * after the view is gone.
     */
    private val adapter = MailListAdapter { item -> viewModel.openItem(item, requireActivity(), binding?.root) }

    /**
     * The tracker reports rows through trackItem; it is fed by scroll events and by
     * checkForNewItems after each list update.
     */
    private val visibleItemTracker = VisibleItemTracker(this)

    /**
     * These getters read the arguments on every call. They throw when the fragment was not built
     * by newInstance, and folder throws when no folder was stored.
     */
    val accountId: Long get() = requireArguments().getLong(ARG_ACCOUNT_ID)
    val folder: Folder get() = BundleCompat.getParcelable(requireArguments(), ARG_FOLDER, Folder::class.java)!!
    val folderType: Int get() = requireArguments().getInt(ARG_FOLDER_TYPE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The factory's values are used only when the ViewModel is first created; after a
        // configuration change the existing ViewModel is returned.
        viewModel = ViewModelProvider(
            this,
            MailListViewModel.Factory(
                MailListModule.adapter,
                MailListModule.cocosConfig,
                MailListModule.featureManagerAdapter,
                ComponentProvider.getApplicationComponent().backgroundDispatcher,
                accountId,
                folder,
                folderType
            )
        )[MailListViewModel::class.java]
        // The saved state is null only on the first creation, so a rotation or restore does not
        // sync again.
        if (savedInstanceState == null) {
            // Opening a folder syncs it.
            viewModel.refresh()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = MailListFragmentBinding.inflate(inflater, container, false)
        this.binding = binding
        filterMenuBinding = MailListFilterMenuBinding.inflate(inflater, binding.filterMenuContainer)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The bindings are set from onCreateView until onDestroyView, so they are non-null here.
        val binding = binding!!
        // The switches are set before their listeners are attached, so restoring the stored
        // filters does not call setFilter again.
        setUpFilterMenu(filterMenuBinding!!)

        binding.mailListRecycler.layoutManager = LinearLayoutManager(requireContext())
        binding.mailListRecycler.adapter = adapter
        binding.mailListRecycler.addOnScrollListener(visibleItemTracker)
        binding.mailListRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // Loads more only on downward scrolls with the last row visible. With 20 rows, a
                // last visible position of 19 triggers it.
                if (dy > 0 && layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - 1) {
                    viewModel.loadMore()
                }
            }
        })
        binding.swipeContainer.setOnRefreshListener { viewModel.refresh() }

        // After recreation the child fragment manager restores the header itself, so it is added
        // only on the first creation.
        if (savedInstanceState == null && FolderTypes.isSmartInboxFolderType(folderType)) {
            childFragmentManager.beginTransaction()
                .replace(binding.smartInboxHeaderContainer.id, createSmartInboxHeader(), SMART_INBOX_HEADER_TAG)
                .commit()
        }

        // The collectors run only while the view is at least STARTED. They stop on stop and
        // restart on start, and they end with the view.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The captured local binding stays valid because collection stops before
                // onDestroyView.
                launch { viewModel.representation.collect(MailListRepresentationCollector(this@MailListFragment, binding)) }
                launch { viewModel.isRefreshing.collect { binding.swipeContainer.isRefreshing = it } }
                launch {
                    viewModel.items.collect { items ->
                        adapter.submitItems(items)
                        binding.mailListEmptyView.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                        // Posted so the check runs after the RecyclerView has laid out the new
                        // items. The binding is read again because the view may be gone by then.
                        binding.mailListRecycler.post {
                            this@MailListFragment.binding?.let { visibleItemTracker.checkForNewItems(it.mailListRecycler) }
                        }
                    }
                }
            }
        }
    }

    private fun setUpFilterMenu(menu: MailListFilterMenuBinding) {
        val filters = viewModel.filters.value
        menu.unreadFilterUnreadSwitch.isChecked = MailFilter.UNREAD in filters
        menu.unreadFilterAttachmentsSwitch.isChecked = MailFilter.ATTACHMENTS in filters
        menu.unreadFilterFavouritesSwitch.isChecked = MailFilter.STARRED in filters
        menu.unreadFilterUnreadSwitch.setOnCheckedChangeListener { _, checked -> viewModel.setFilter(MailFilter.UNREAD, checked) }
        menu.unreadFilterAttachmentsSwitch.setOnCheckedChangeListener { _, checked ->
            viewModel.setFilter(MailFilter.ATTACHMENTS, checked)
        }
        menu.unreadFilterFavouritesSwitch.setOnCheckedChangeListener { _, checked -> viewModel.setFilter(MailFilter.STARRED, checked) }
        menu.newsletterWebviewViews.visibility = if (viewModel.isNewsletterWebViewSwitchVisible()) View.VISIBLE else View.GONE
    }

    /**
     * Newsletter gets the teaser header, orders the plain header, and every other smart type the
     * actionable one.
     */
    private fun createSmartInboxHeader(): SmartInboxHeaderFragment {
        val header = when (folderType) {
            FolderTypes.FOLDER_TYPE_NEWSLETTER -> NewsletterTeaserSmartViewFragment()
            FolderTypes.FOLDER_TYPE_ORDERS -> SmartInboxHeaderFragment()
            else -> ActionableSmartInboxHeaderFragment()
        }
        return SmartInboxHeaderFragment.withArguments(header, accountId, folderType)
    }

    fun hideDeleteConfirmationOverlayOnMailItem() {
        adapter.hideDeleteConfirmationOverlay()
    }

    override fun trackItem(trackingData: TrackingData) {
        viewModel.trackItem(trackingData)
    }

    override fun onDestroyView() {
        // The adapter outlives the view; detaching it lets the old RecyclerView be released.
        binding?.mailListRecycler?.adapter = null
        binding = null
        filterMenuBinding = null
        super.onDestroyView()
    }

    companion object {
        const val ARG_ACCOUNT_ID = "MailListFragment.AccountId"
        const val ARG_FOLDER = "MailListFragment.Folder"
        const val ARG_FOLDER_TYPE = "MailListFragment.FolderType"
        const val SMART_INBOX_HEADER_TAG = "SmartInboxHeader"

        @JvmStatic
        fun newInstance(accountId: Long, folder: Folder, folderType: Int) = MailListFragment().apply {
            arguments = Bundle().apply {
                putLong(ARG_ACCOUNT_ID, accountId)
                putParcelable(ARG_FOLDER, folder)
                putInt(ARG_FOLDER_TYPE, folderType)
            }
        }
    }
}
