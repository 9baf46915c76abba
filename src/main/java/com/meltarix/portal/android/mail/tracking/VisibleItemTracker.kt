/*
 * Reports RecyclerView rows to a VisibleItemCallback as they come into view. Each scroll callback
 * reads the visible index range and asks the adapter for each row's uuid and tracking data. It
 * keeps two maps of currently visible ids with a tracked flag, one for general data and one for
 * PGA data. Pending entries are sent when scrolling turns idle or onScrolled gets zero deltas. An
 * id is sent again only after it leaves view and returns, or after resetState.
 */
package com.meltarix.portal.android.mail.tracking

import android.annotation.SuppressLint
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import timber.log.Timber

/**
 * This class triggers the track of items based the items visibility on a RecyclerView.
 */
@SuppressWarnings("TooManyFunctions")
class VisibleItemTracker(
    private val callback: VisibleItemCallback
) : RecyclerView.OnScrollListener() {

    private var lastFirstAndLastVisibleItems: Pair<Int, Int>? = null
    /**
     * Keyed by item uuid. After each onScrolled it holds only ids in the latest visible range.
     */
    private var idToTrackingData: MutableMap<String, DataToBeTracked> = mutableMapOf()
    private var idToPGATrackingData: MutableMap<String, DataToBeTracked> = mutableMapOf()

    private val itemIdsToTrack: Set<String>
        get() {
            // Reading this has a side effect: the returned entries are flagged as tracked in the
            // live map, so a second read returns an empty set until new unseen items appear.
            val idToTrack = idToTrackingData
                // Get only items that were not tracked
                .filter { !it.value.isTracked }
                // set tracked = true
                .onEach { idToTrackingData[it.key]?.isTracked = true }
                .keys
            Timber.v("idToTrack = %s", idToTrack)
            return idToTrack
        }

    private val pgaItemIdsToTrack: Set<String>
        get() {
            val idToPGATrack = idToPGATrackingData
                // Get only items that were not tracked
                .filter { !it.value.isTracked }
                // set tracked = true
                .onEach { idToPGATrackingData[it.key]?.isTracked = true }
                .keys
            Timber.v("idToPGATrack = %s", idToPGATrack)
            return idToPGATrack
        }

    /**
     * @see RecyclerView.OnScrollListener.onScrolled
     */
    @SuppressLint("UseSparseArrays")
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

        // Stops when no position is visible or the adapter is empty, leaving both maps unchanged.
        val firstAndLastVisibleItem = getFirstAndLastVisibleItem(recyclerView) ?: return

        lastFirstAndLastVisibleItems = firstAndLastVisibleItem
        val first = firstAndLastVisibleItem.first
        val last = firstAndLastVisibleItem.second

        // The cast throws if the adapter does not implement ItemUuidCallback. Without
        // TrackingDataCallback every value is null and gets filtered out, so nothing is tracked.
        val adapter = recyclerView.adapter as ItemUuidCallback
        // For first = 3 and last = 5 this yields pairs for indexes 3, 4 and 5. Pairs with an empty
        // uuid or null data are dropped.
        val indexToTrackingDataMap = (first..last).map { index ->
            indexToIdPair(index, adapter)
        }.toMap().filterEmptyItemsAndMails()

        // Ids that are already known keep their existing entry, so their tracked flag survives
        // continued scrolling.
        indexToTrackingDataMap.entries.forEach { pair ->
            if (pair.key !in idToTrackingData && pair.value != null) {
                idToTrackingData[pair.key] = DataToBeTracked(false, pair.value!!)
            }
        }

        val pgaIndexToTrackingDataMap = (first..last).map { index ->
            pgaIndexToIdPair(index, adapter)
        }.toMap().filterEmptyItemsAndMails()

        pgaIndexToTrackingDataMap.entries.forEach { pair ->
            if (pair.key !in idToPGATrackingData && pair.value != null) {
                idToPGATrackingData[pair.key] = DataToBeTracked(false, pair.value!!)
            }
        }

        // Mapped used to keep mailIds state in 2 lists
        idToTrackingData = idToTrackingData.filterKeys { indexToTrackingDataMap.containsKey(it) }.toMutableMap()
        // Ids that scrolled out of view are removed. If one scrolls back, it gets a new untracked
        // entry and is reported again.
        idToPGATrackingData = idToPGATrackingData.filterKeys { pgaIndexToTrackingDataMap.containsKey(it) }.toMutableMap()

        // Zero deltas come from checkForNewItems, or from RecyclerView after a layout pass, so
        // newly shown rows are reported without waiting for a scroll.
        if (dx == 0 && dy == 0) {
            Timber.d("initialState tracked")
            itemIdsToTrack.forEach { idToTrackingData[it]?.trackingData?.let(callback::trackItem) }
            pgaItemIdsToTrack.forEach { idToPGATrackingData[it]?.trackingData?.let(callback::trackItem) }
        }
    }

    private fun Map<String, TrackingData?>.filterEmptyItemsAndMails(): Map<String, TrackingData?> {
        return filter { it.key.isNotEmpty() && it.value != null }
    }

    private fun indexToIdPair(
        index: Int,
        adapter: ItemUuidCallback
    ): Pair<String, TrackingData?> =
        adapter.getItemUuid(index) to (adapter as? TrackingDataCallback)?.getTrackingData(index)

    private fun pgaIndexToIdPair(
        index: Int,
        adapter: ItemUuidCallback
    ): Pair<String, TrackingData.PGAMailData?> =
        adapter.getItemUuid(index) to (adapter as? PGATrackingDataCallback)?.getPGATrackingData(index)

    private fun getFirstAndLastVisibleItem(rv: RecyclerView): Pair<Int, Int>? {
        // Throws if the layout manager is not a LinearLayoutManager.
        val layoutManager: LinearLayoutManager = rv.layoutManager as LinearLayoutManager
        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        if (firstVisiblePosition == RecyclerView.NO_POSITION) {
            return null
        }

        val itemCount = rv.adapter!!.itemCount
        if (itemCount == 0) {
            return null
        }

        // The value is clamped into the adapter range: with 10 items, -1 becomes 0 and 12 becomes
        // 9.
        val lastVisiblePosition = layoutManager.findLastVisibleItemPosition().coerceIn(0, itemCount - 1)

        return Pair(firstVisiblePosition, lastVisiblePosition)
    }

    /**
     * @see RecyclerView.OnScrollListener.onScrollStateChanged
     */
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        // Only the idle state sends items, so rows that pass through view during a fling are
        // pruned before they are reported.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            itemIdsToTrack.forEach { idToTrackingData[it]?.trackingData?.let(callback::trackItem) }
            pgaItemIdsToTrack.forEach { idToPGATrackingData[it]?.trackingData?.let(callback::trackItem) }
        }
    }

    fun checkForNewItems(recyclerView: RecyclerView) {
        onScrolled(recyclerView, 0, 0)
    }

    /**
     * After clearing, the next onScrolled re-adds the visible ids as untracked, so they are sent
     * again.
     */
    fun resetState() {
        idToTrackingData.clear()
        idToPGATrackingData.clear()
    }

    /**
     * isTracked is mutable so the pending-id getters can flag entries in place.
     */
    private data class DataToBeTracked(
        var isTracked: Boolean,
        val trackingData: TrackingData
    )
}
