package com.meltarix.portal.android.database.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.meltarix.portal.android.database.room.entities.InboxAdData
import com.meltarix.portal.android.database.room.entities.InboxAdImage

@Dao
abstract class InboxAdDao : BaseDao<InboxAdData>() {

    @Query("SELECT * FROM inbox_ad WHERE adUuid = :uuid LIMIT 1")
    abstract fun getInboxAdByUuidBlocking(uuid: String?): InboxAdData?

    @Query("SELECT * FROM inbox_ad WHERE accountUuid = :accountUuid ORDER BY positionInList")
    abstract fun getInboxAdsForAccount(accountUuid: String): List<InboxAdData>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertOrReplace(ads: List<InboxAdData>): List<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertImages(images: List<InboxAdImage>)

    @Query("SELECT * FROM inbox_ad_image WHERE adId = :adId")
    abstract fun getImages(adId: Long): List<InboxAdImage>

    @Query("UPDATE inbox_ad SET isRead = 1 WHERE adUuid = :uuid")
    abstract fun markAsRead(uuid: String)

    @Query("DELETE FROM inbox_ad WHERE adUuid IN (:uuids)")
    abstract fun deleteByUuids(uuids: List<String>)
}
