package com.meltarix.portal.android.database.room.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One row of the account table: an account's local id (p_uid) and its uuid (uid), so queries can
 * turn a uuid into the id that the other tables store.
 */
@Entity(tableName = "account", indices = [Index(value = ["uid"], unique = true)])
data class AccountEntity(
    @PrimaryKey @ColumnInfo(name = "p_uid") val id: Long,
    @ColumnInfo(name = "uid") val uuid: String
)
