package com.meltarix.portal.android.database.room.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.meltarix.portal.model.MessageType

/**
 * One inbox ad as the ad server delivered it, stored for the account and folder it is shown in.
 */
@Entity(tableName = "inbox_ad", indices = [Index(value = ["adUuid"], unique = true), Index("accountUuid")])
data class InboxAdData(
    val adUuid: String,
    val positionInList: Int,
    val senderName: String,
    val subject: String,
    val previewText: String,
    val promoText: String,
    val messageType: MessageType,
    val contentUrl: String,
    val optoutUrl: String,
    val feedbackLinks: Map<String, String>,
    val unixTimestamp: Long,
    val iconUrl: String,
    val avatarIconUri: String,
    val clickLinkUrls: List<String>,
    val impressionLinkUrls: List<String>,
    val bannerUrls: List<String>,
    val showLabel: Boolean,
    val showAdChoices: Boolean,
    val accountUuid: String,
    val campaignId: Long,
    val tcfConsent: Boolean,
    val gdprApplies: Boolean,
    val timestamp: Long,
    val labelCampaignTimestamp: String,
    val labelTimestamp: String,
    val showInFolder: String,
    val refreshAfterMillis: Long,
    val refreshRequired: Boolean,
    val priority: Float,
    val parentAdUuid: String?,
    val closeButtonDelay: Long = 0,
    val isRead: Boolean = false,
    @PrimaryKey(autoGenerate = true) val id: Long = 0
)
