/*
 * Stores account rows. The insert overwrites any row that clashes on the p_uid key or on the
 * unique uid index.
 */
package com.meltarix.portal.android.database.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import com.meltarix.portal.android.database.room.entities.AccountEntity

@Dao
abstract class AccountDao : BaseDao<AccountEntity>() {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertOrReplace(account: AccountEntity)
}
