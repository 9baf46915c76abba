package com.meltarix.portal.smartinbox.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.meltarix.portal.android.mail.tracking.MailModuleTracker
import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.newsletter.tracking.NewsletterTracker
import com.meltarix.portal.smartinbox.SmartInboxViewCounter
import com.meltarix.portal.tracking.MailTrackerSections

import de.web.mobile.android.mail.R

import javax.inject.Inject

/**
 * The header above the mail list of a smart inbox category: says whether the smart inbox
 * permission is given, counts and tracks its views, tracks clicks on it.
 */
open class SmartInboxHeaderFragment : Fragment() {

    @Inject
    lateinit var tracker: MailModuleTracker

    @Inject
    lateinit var counter: SmartInboxViewCounter

    @Inject
    lateinit var viewModelFactory: SmartInboxHeaderViewModelFactory

    @Inject
    lateinit var newsletterOriginTracker: NewsletterTracker.OriginTracker

    protected lateinit var viewModel: SmartInboxHeaderViewModel

    /**
     * Read from the arguments on every access. requireArguments throws unless the fragment has
     * arguments, as withArguments gives it; a missing key reads as 0.
     */
    protected val accountId: Long get() = requireArguments().getLong(ARG_ACCOUNT_ID)
    protected val folderType: Int get() = requireArguments().getInt(ARG_FOLDER_TYPE)

    protected lateinit var headerText: TextView
    protected lateinit var actionButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before the ViewModelProvider call, which needs the injected viewModelFactory.
        inject()
        viewModel = ViewModelProvider(this, viewModelFactory)[SmartInboxHeaderViewModel::class.java]
    }

    /** Each header type injects itself, so that its own members are filled too. */
    protected open fun inject() {
        ComponentProvider.getApplicationComponent().inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.smart_inbox_header_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireViewById throws if the layout lacks the view, so the lateinit views are set
        // before onPermissionState reads them.
        headerText = ViewCompat.requireViewById(view, R.id.smart_inbox_header_text)
        actionButton = ViewCompat.requireViewById(view, R.id.smart_inbox_header_action)

        // Without a stored permission the view model posts nothing: the permission counts as missing.
        onPermissionState(false)
        // Bound to the view's lifecycle, so the observer goes with the view and never touches
        // views of a destroyed one.
        viewModel.isSIPermissionsGivenLiveData.observe(viewLifecycleOwner) { given -> onPermissionState(given) }
        view.setOnClickListener {
            viewModel.onSmartHeaderClicked(folderType)
            onHeaderClicked()
        }
        // Counted and tracked only on first creation. A restore after a configuration change would
        // count the same view twice. Example query: "foldertype=2&viewcount=5".
        if (savedInstanceState == null) {
            val viewCount = counter.countView(folderType)
            tracker.callTracker(accountId, MailTrackerSections.SMART_HEADER_VIEW, "foldertype=$folderType&viewcount=$viewCount")
        }
        // Asked after the observer is in place; the answer arrives through
        // isSIPermissionsGivenLiveData.
        viewModel.checkSIPermission(accountId)
    }

    protected open fun onPermissionState(isPermissionGiven: Boolean) {
        headerText.setText(
            if (isPermissionGiven) R.string.smart_inbox_header_permission_given else R.string.smart_inbox_header_permission_missing
        )
    }

    /**
     * Does nothing by default; subclasses react to header clicks here.
     */
    protected open fun onHeaderClicked() = Unit

    companion object {
        const val ARG_ACCOUNT_ID = "SmartInboxHeaderFragment.AccountId"
        const val ARG_FOLDER_TYPE = "SmartInboxHeaderFragment.FolderType"

        /** The header fragment [fragment] for the account's category of [folderType]. */
        @JvmStatic
        fun <T : SmartInboxHeaderFragment> withArguments(fragment: T, accountId: Long, folderType: Int): T =
            fragment.apply {
                // Replaces any arguments the fragment had before.
                arguments = Bundle().apply {
                    putLong(ARG_ACCOUNT_ID, accountId)
                    putInt(ARG_FOLDER_TYPE, folderType)
                }
            }
    }
}
