/*
 * Reads and writes the inbox_ad table: a lookup by ad uuid, a live list in list position order,
 * inserts that skip uuids already stored, and marking an ad read.
 */
package com.meltarix.portal.android.database.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.meltarix.portal.android.database.room.entities.InboxAdData
import kotlinx.coroutines.flow.Flow

@Dao
abstract class InboxAdDao : BaseDao<InboxAdData>() {

    /**
     * A null uuid matches no row, because "= NULL" is never true in SQL, so the result is null.
     */
    @Query("SELECT * FROM inbox_ad WHERE adUuid = :uuid LIMIT 1")
    abstract fun getInboxAdByUuidBlocking(uuid: String?): InboxAdData?

    @Query("SELECT * FROM inbox_ad ORDER BY positionInList")
    abstract fun getInboxAds(): Flow<List<InboxAdData>>

    /** Stores the ads not stored yet; the id of each, or -1 for one already stored. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertNew(ads: List<InboxAdData>): List<Long>

    /**
     * An unknown uuid changes no row.
     */
    @Query("UPDATE inbox_ad SET isRead = 1 WHERE adUuid = :uuid")
    abstract fun markAsRead(uuid: String)
}
