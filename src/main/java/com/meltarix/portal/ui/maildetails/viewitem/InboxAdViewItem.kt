package com.meltarix.portal.ui.maildetails.viewitem

/** An inbox ad shown in the mail view, made from the ad's stored data. */
data class InboxAdViewItem(
    val mailId: Long,
    val adUuid: String,
    val senderName: String,
    val subject: String,
    val promoText: String,
    val contentUrl: String,
    val optoutUrl: String,
    val iconUrl: String,
    val avatarIconUri: String,
    val showLabel: Boolean,
    val showAdChoices: Boolean
)
