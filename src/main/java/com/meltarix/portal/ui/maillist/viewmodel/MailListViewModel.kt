/*
 * Holds the list state of one account's folder for the UI and hands syncing, paging, opening and
 * tracking to the module adapter. The filter set drives the item stream: each new set restarts the
 * adapter's query, so the list follows the current filters. Refresh, load-more and tracking run on
 * the background dispatcher in viewModelScope, so they are cancelled when the view model is
 * cleared. The Factory builds one view model from its stored account, folder and folder type.
 */
package com.meltarix.portal.ui.maillist.viewmodel

import android.app.Activity
import android.view.View

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.meltarix.portal.android.mail.tracking.TrackingData
import com.meltarix.portal.android.mail.types.FolderTypes
import com.meltarix.portal.mail.maillist.CoCosConfigModuleAdapter
import com.meltarix.portal.mail.maillist.FeatureManagerModuleAdapter
import com.meltarix.portal.mail.maillist.MailListModuleAdapter
import com.meltarix.portal.mail.maillist.data.FolderRepresentation
import com.meltarix.portal.mail.maillist.data.MailListContentItem
import com.meltarix.portal.mail.maillist.data.MailListRepresentation
import com.meltarix.portal.model.Folder

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * The state of one mail list: what it represents (a folder), its filters and its items, and the
 * folder's sync (on open, on pull-to-refresh, load more at the end).
 */
class MailListViewModel(
    private val adapter: MailListModuleAdapter,
    private val cocosConfig: CoCosConfigModuleAdapter,
    private val featureManagerAdapter: FeatureManagerModuleAdapter,
    private val backgroundDispatcher: CoroutineDispatcher,
    val accountId: Long,
    val folder: Folder,
    val folderType: Int
) : ViewModel() {

    /**
     * Starts as a FolderRepresentation built from the constructor values, and this class never
     * assigns it again.
     */
    private val _representation = MutableStateFlow<MailListRepresentation?>(FolderRepresentation(accountId, folder, folderType))
    val representation: StateFlow<MailListRepresentation?> = _representation.asStateFlow()

    /**
     * An empty set asks the adapter for the unfiltered list. The set is passed unchanged to
     * getMailListItems and to openItem.
     */
    private val _filters = MutableStateFlow<Set<MailFilter>>(emptySet())
    val filters: StateFlow<Set<MailFilter>> = _filters.asStateFlow()

    /**
     * flatMapLatest cancels the adapter flow of the previous filter set when a new set arrives, so
     * items from an old filter set cannot arrive after the new one.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val items: Flow<List<MailListContentItem>> =
        _filters.flatMapLatest { adapter.getMailListItems(accountId, folder, folderType, it) }

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    /**
     * Keeps loadMore requests from overlapping. It is set before the launch and cleared in the
     * finally block, whether the load succeeded or threw.
     */
    private var isLoadingMore = false

    /** Trash and spam lists offer no writing of a new mail. */
    fun isTrashOrSpamFolder(): Boolean =
        folderType == FolderTypes.FOLDER_TYPE_TRASH || folderType == FolderTypes.FOLDER_TYPE_SPAM

    /** The newsletter web view switch belongs to the newsletter list of an account that has the feature. */
    fun isNewsletterWebViewSwitchVisible(): Boolean =
        folderType == FolderTypes.FOLDER_TYPE_NEWSLETTER &&
            cocosConfig.isNewsletterWebViewEnabled() &&
            featureManagerAdapter.isNewsletterWebViewActivated(accountId)

    /**
     * Adding a filter that is already there, or removing one that is absent, gives an equal set.
     * For example, enabling UNREAD twice leaves {UNREAD}, and MutableStateFlow does not emit an
     * equal value, so the query is not restarted.
     */
    fun setFilter(filter: MailFilter, enabled: Boolean) {
        _filters.value = if (enabled) _filters.value + filter else _filters.value - filter
    }

    /** Syncs the folder; [isRefreshing] is true until the sync has been started. */
    fun refresh() {
        // Set before the launch so observers see the refresh at once. The finally block clears it
        // on success and on failure.
        _isRefreshing.value = true
        viewModelScope.launch(backgroundDispatcher) {
            try {
                adapter.syncFolder(accountId, folder)
            } catch (e: Exception) {
                Timber.w(e, "Sync of %s could not be started", folder)
            } finally {
                _isRefreshing.value = false
            }
        }
    }

    /** Loads older mails once at a time. */
    fun loadMore() {
        // A call made while a load is still running returns at once. Two scroll-end callbacks in a
        // row therefore start only one adapter.loadMore.
        if (isLoadingMore) return
        isLoadingMore = true
        viewModelScope.launch(backgroundDispatcher) {
            try {
                adapter.loadMore(accountId, folder)
            } catch (e: Exception) {
                Timber.w(e, "Load more of %s failed", folder)
            } finally {
                isLoadingMore = false
            }
        }
    }

    /**
     * The adapter gets the filter set as it is at the time of the click, together with the folder
     * type.
     */
    fun openItem(item: MailListContentItem, activity: Activity, snackbarContainer: View?) {
        adapter.openItem(item, activity, _filters.value, snackbarContainer, folderType)
    }

    /**
     * This call starts the tracking and does not wait for it; an exception from trackVisibleItem
     * is not caught here.
     */
    fun trackItem(trackingData: TrackingData) {
        viewModelScope.launch(backgroundDispatcher) { adapter.trackVisibleItem(trackingData) }
    }

    /**
     * create ignores modelClass and always returns a MailListViewModel built from the seven stored
     * values, so this factory serves only requests for that class.
     */
    class Factory(
        private val adapter: MailListModuleAdapter,
        private val cocosConfig: CoCosConfigModuleAdapter,
        private val featureManagerAdapter: FeatureManagerModuleAdapter,
        private val backgroundDispatcher: CoroutineDispatcher,
        private val accountId: Long,
        private val folder: Folder,
        private val folderType: Int
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            MailListViewModel(adapter, cocosConfig, featureManagerAdapter, backgroundDispatcher, accountId, folder, folderType) as T
    }
}
