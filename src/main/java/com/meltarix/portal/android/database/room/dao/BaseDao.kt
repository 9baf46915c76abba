package com.meltarix.portal.android.database.room.dao

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Update

/**
 * Insert, update and delete for one entity type; each DAO adds its queries.
 */
abstract class BaseDao<T> {

    @Insert
    abstract fun insert(entity: T): Long

    @Insert
    abstract fun insertList(entities: List<T>): List<Long>

    /**
     * Rows are matched by primary key. An entity whose key is not stored changes nothing.
     */
    @Update
    abstract fun update(entity: T)

    @Update
    abstract fun updateList(entities: List<T>)

    @Delete
    abstract fun delete(entity: T)
}
