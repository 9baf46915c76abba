package com.meltarix.portal.android.database.room.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One image (banner) of an inbox ad, with its click target and tracking pixels.
 */
@Entity(tableName = "inbox_ad_image", indices = [Index("adId")])
data class InboxAdImage(
    @PrimaryKey(autoGenerate = true) val id: Long,
    val adId: Long,
    val url: String,
    val clickUrl: String,
    val trackingUrls: List<String>,
    val width: Int,
    val height: Int
)
