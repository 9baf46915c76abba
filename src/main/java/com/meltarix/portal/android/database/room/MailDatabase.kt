/*
 * Declares the Room mail store: six tables in one file at schema version 1, with no schema export.
 * It hands out one DAO per table. RoomMailProvider reads and writes the mail table through this
 * database's open helper instead of a DAO. No migrations are added in create. Any change to these
 * entities therefore needs a version bump and a migration, or Room refuses to open an existing
 * file whose schema differs.
 */
package com.meltarix.portal.android.database.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.meltarix.portal.android.database.room.dao.AccountDao
import com.meltarix.portal.android.database.room.dao.AttachmentDao
import com.meltarix.portal.android.database.room.dao.FolderDao
import com.meltarix.portal.android.database.room.dao.MailDao
import com.meltarix.portal.android.database.room.dao.MailVirtualFolderXRefDao
import com.meltarix.portal.android.database.room.dao.VirtualFolderDao
import com.meltarix.portal.android.database.room.entities.AccountEntity
import com.meltarix.portal.android.database.room.entities.AttachmentEntity
import com.meltarix.portal.android.database.room.entities.FolderEntity
import com.meltarix.portal.android.database.room.entities.MailEntity
import com.meltarix.portal.android.database.room.entities.MailVirtualFolderXRefEntity
import com.meltarix.portal.android.database.room.entities.VirtualFolderEntity

/**
 * The app's mail store: mails, folders, virtual folders and their cross references, attachments
 * and accounts.
 */
@Database(
    entities = [
        MailEntity::class,
        FolderEntity::class,
        VirtualFolderEntity::class,
        MailVirtualFolderXRefEntity::class,
        AttachmentEntity::class,
        AccountEntity::class
    ],
    version = 1,
    exportSchema = false
)
abstract class MailDatabase : RoomDatabase() {
    abstract fun mailDao(): MailDao
    abstract fun folderDao(): FolderDao
    abstract fun virtualFolderDao(): VirtualFolderDao
    /**
     * Cross-reference rows link mails to virtual folders. VirtualFolderDao also queries and trims
     * mail_virtual_folder_xref directly, and MailDao joins it.
     */
    abstract fun mailVirtualFolderXRefDao(): MailVirtualFolderXRefDao
    abstract fun attachmentDao(): AttachmentDao
    abstract fun accountDao(): AccountDao

    companion object {
        /**
         * File name of the store on disk; a different name would open a new, empty database.
         */
        private const val NAME = "mail.db"

        /**
         * Java callers (sync, folder helpers, the provider client) read on the thread they run
         * on, so queries are allowed on any thread.
         */
        fun create(context: Context): MailDatabase =
            Room.databaseBuilder(context, MailDatabase::class.java, NAME)
                .allowMainThreadQueries()
                .build()
    }
}
