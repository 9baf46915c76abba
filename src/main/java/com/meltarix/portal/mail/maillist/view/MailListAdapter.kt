package com.meltarix.portal.mail.maillist.view

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.meltarix.portal.android.mail.tracking.ItemUuidCallback
import com.meltarix.portal.android.mail.tracking.PGATrackingDataCallback
import com.meltarix.portal.android.mail.tracking.TrackingData
import com.meltarix.portal.android.mail.tracking.TrackingDataCallback
import com.meltarix.portal.mail.maillist.R
import com.meltarix.portal.mail.maillist.data.MailListContentItem
import com.meltarix.portal.mail.maillist.data.MailListInboxAdItem

/**
 * The rows of a mail list: mails and inbox ads. Unread rows are bold; a long click shows the
 * delete confirmation overlay on a row. Gives VisibleItemTracker the uuid and tracking data of
 * each row: inbox ads are tracked as impressions, mails of trusted senders as PGA mails.
 */
class MailListAdapter(
    private val onItemClicked: (MailListContentItem) -> Unit
) : RecyclerView.Adapter<MailListAdapter.ViewHolder>(), ItemUuidCallback, TrackingDataCallback, PGATrackingDataCallback {

    var items: List<MailListContentItem> = emptyList()
        private set

    /** The uuid of the row that shows the delete confirmation overlay, if any. */
    var deleteConfirmationUuid: String? = null
        private set

    fun submitItems(newItems: List<MailListContentItem>) {
        items = newItems
        notifyDataSetChanged()
    }

    fun hideDeleteConfirmationOverlay() {
        val position = items.indexOfFirst { it.uuid == deleteConfirmationUuid }
        deleteConfirmationUuid = null
        if (position >= 0) notifyItemChanged(position)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.mail_list_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.sender.text = item.sender
        holder.subject.text = item.subject
        holder.preview.text = item.preview.orEmpty()
        holder.sender.setTypeface(null, if (item.isUnread) Typeface.BOLD else Typeface.NORMAL)
        holder.deleteOverlay.visibility = if (item.uuid == deleteConfirmationUuid) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener { onItemClicked(item) }
        holder.itemView.setOnLongClickListener {
            if (item is MailListInboxAdItem) return@setOnLongClickListener false
            hideDeleteConfirmationOverlay()
            deleteConfirmationUuid = item.uuid
            notifyItemChanged(holder.bindingAdapterPosition)
            true
        }
        holder.deleteOverlay.setOnClickListener { hideDeleteConfirmationOverlay() }
    }

    override fun getItemUuid(position: Int): String = items.getOrNull(position)?.uuid.orEmpty()

    override fun getTrackingData(position: Int): TrackingData? =
        (items.getOrNull(position) as? MailListInboxAdItem)?.let {
            TrackingData.InboxAdImpression(it.uuid, it.accountId, it.mailType)
        }

    override fun getPGATrackingData(position: Int): TrackingData.PGAMailData? {
        val item = items.getOrNull(position) ?: return null
        if (item is MailListInboxAdItem) return null
        val trustedLogoId = item.trustedLogoId ?: return null
        return TrackingData.PGAMailData(item.id, item.accountId, trustedLogoId, item.trustedCheckId)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val sender: TextView = ViewCompat.requireViewById(view, R.id.mail_list_item_sender)
        val subject: TextView = ViewCompat.requireViewById(view, R.id.mail_list_item_subject)
        val preview: TextView = ViewCompat.requireViewById(view, R.id.mail_list_item_preview)
        val deleteOverlay: TextView = ViewCompat.requireViewById(view, R.id.mail_list_item_delete_overlay)
    }
}
