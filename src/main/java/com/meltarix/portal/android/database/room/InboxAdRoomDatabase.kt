/*
 * Holds inbox ads and their images in their own Room database file, which can be queried on any
 * thread. Room applies Converters to every entity of this database. InboxAdData's lists, feedback
 * link map and MessageType, and InboxAdImage's tracking URL list, are each stored as one text
 * column. Changing a converter's text format leaves rows written in the old format to be read by
 * the new parsing code.
 */
package com.meltarix.portal.android.database.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import com.meltarix.portal.android.database.room.dao.InboxAdDao
import com.meltarix.portal.android.database.room.entities.InboxAdData
import com.meltarix.portal.android.database.room.entities.InboxAdImage
import com.meltarix.portal.model.MessageType
import org.json.JSONArray
import org.json.JSONObject

/**
 * Inbox ads and their images, kept apart from the mail store.
 */
@Database(entities = [InboxAdData::class, InboxAdImage::class], version = 1, exportSchema = false)
@TypeConverters(InboxAdRoomDatabase.Converters::class)
abstract class InboxAdRoomDatabase : RoomDatabase() {
    /**
     * The only DAO of this database; it covers the inbox_ad table.
     */
    abstract fun inboxAdDao(): InboxAdDao

    /**
     * Lists and maps are stored as JSON text, the message type as its text.
     */
    class Converters {
        @TypeConverter
        fun fromList(list: List<String>): String = JSONArray(list).toString()

        /**
         * Reverses fromList, so ["a","b"] is stored as the text ["a","b"] and read back as a
         * two-element list; text that is not a JSON array makes JSONArray throw.
         */
        @TypeConverter
        fun toList(text: String): List<String> {
            val array = JSONArray(text)
            return List(array.length()) { array.getString(it) }
        }

        @TypeConverter
        fun fromMap(map: Map<String, String>): String = JSONObject(map).toString()

        @TypeConverter
        fun toMap(text: String): Map<String, String> {
            // Reverses fromMap: each key of the stored JSON object becomes a map entry with its
            // value read as a string.
            val json = JSONObject(text)
            return json.keys().asSequence().associateWith { json.getString(it) }
        }

        @TypeConverter
        fun fromMessageType(type: MessageType): String = type.text

        /**
         * Round-trips only as far as MessageType.fromString maps each type's text back to that
         * type.
         */
        @TypeConverter
        fun toMessageType(text: String): MessageType = MessageType.fromString(text)
    }

    companion object {
        private const val NAME = "inbox_ads.db"

        /**
         * Each call builds a new database instance over the same file. allowMainThreadQueries lets
         * blocking DAO calls, such as getInboxAdByUuidBlocking, run on the main thread without
         * Room throwing.
         */
        fun create(context: Context): InboxAdRoomDatabase =
            Room.databaseBuilder(context, InboxAdRoomDatabase::class.java, NAME)
                .allowMainThreadQueries()
                .build()
    }
}
