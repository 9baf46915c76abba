/*
 * Serves the mail table to content resolver clients by running SQL through MailDatabase's open
 * helper instead of the DAOs. whereFor turns each uri into a where clause and arguments. toColumns
 * maps value keys to column names. Each write runs inside a Room transaction, and observers of the
 * uri are notified afterwards, unless the uri carries no_update=true. That same parameter switches
 * inserts from replacing a conflicting row to ignoring it.
 */
package com.meltarix.portal.android.database.room

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.sqlite.db.SupportSQLiteQueryBuilder
import com.meltarix.portal.injection.ComponentProvider

/**
 * The mail table as a ContentProvider. Values may name columns in camelCase (isUnread, folderId,
 * mailBodyURI) or as the columns themselves (is_unread, folder_id); both go to the same column.
 * content://<authority>/mail is the table, .../mail/<id> one mail. Writes through the
 * "no update" uri keep existing rows as they are and notify no observer of the uri.
 */
class RoomMailProvider : ContentProvider() {

    /**
     * Looked up on first access rather than in onCreate, so onCreate does no work and the
     * application component only has to exist once the first call arrives.
     */
    private val database: MailDatabase by lazy { ComponentProvider.getApplicationComponent().mailDatabase }

    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        // For .../mail/5 with selection "is_unread = 1", the where becomes "id = ? AND (is_unread
        // = 1)" with args ["5"]. Projection names pass through toColumn, so isUnread and is_unread
        // pick the same column, and a null projection selects all columns. Selection and sort
        // order are not mapped and must use column names.
        val (where, args) = whereFor(uri, selection, selectionArgs)
        val query = SupportSQLiteQueryBuilder.builder(MAIL_TABLE)
            .columns(projection?.map { toColumn(it) }?.toTypedArray())
            .selection(where, args)
            .orderBy(sortOrder)
            .create()
        return database.openHelper.readableDatabase.query(query)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val id = database.runInTransaction<Long> { insertRow(uri, values ?: ContentValues()) }
        notify(uri)
        // A negative id, as from an insert ignored on a no-update uri, yields null. The returned
        // uri is rebuilt from the authority alone, so it never carries the no_update parameter.
        return if (id > 0) ContentUris.withAppendedId(getMailUri(uri.authority!!), id) else null
    }

    override fun bulkInsert(uri: Uri, values: Array<out ContentValues>): Int {
        // All rows share one transaction and one notification; only inserts that return a positive
        // id are counted, so rows ignored on a no-update uri do not add to the result.
        val inserted = database.runInTransaction<Int> { values.count { insertRow(uri, it) > 0 } }
        notify(uri)
        return inserted
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val (where, args) = whereFor(uri, selection, selectionArgs)
        val updated = database.runInTransaction<Int> {
            // CONFLICT_NONE means a constraint violation throws, so the transaction ends without
            // committing and notify is not reached.
            database.openHelper.writableDatabase.update(
                MAIL_TABLE, SQLiteDatabase.CONFLICT_NONE, toColumns(values ?: ContentValues()), where, args
            )
        }
        notify(uri)
        return updated
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (where, args) = whereFor(uri, selection, selectionArgs)
        val deleted = database.runInTransaction<Int> {
            // With no id in the uri and a null selection, every mail row is deleted.
            database.openHelper.writableDatabase.delete(MAIL_TABLE, where, args)
        }
        notify(uri)
        return deleted
    }

    override fun getType(uri: Uri): String? = null

    private fun insertRow(uri: Uri, values: ContentValues): Long {
        // REPLACE deletes the row whose key or unique column clashes and then inserts, so a normal
        // insert with an existing id overwrites it; IGNORE keeps the stored row and returns -1.
        val conflict = if (isNoUpdate(uri)) SQLiteDatabase.CONFLICT_IGNORE else SQLiteDatabase.CONFLICT_REPLACE
        return database.openHelper.writableDatabase.insert(MAIL_TABLE, conflict, toColumns(values))
    }

    private fun notify(uri: Uri) {
        if (!isNoUpdate(uri)) {
            // Observers hear the exact uri that was written, including any id segment.
            context?.contentResolver?.notifyChange(uri, null)
        }
    }

    private fun whereFor(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Pair<String?, Array<Any?>?> {
        val id = uri.pathSegments.getOrNull(1) ?: return selection to selectionArgs?.map { it as Any? }?.toTypedArray()
        // The caller's selection is wrapped in parentheses, so an OR inside it cannot widen the
        // match beyond this id. The id is bound as text, and the id column's integer affinity
        // makes "42" equal 42.
        val where = if (selection.isNullOrEmpty()) "id = ?" else "id = ? AND ($selection)"
        return where to (listOf<Any?>(id) + (selectionArgs?.toList() ?: emptyList())).toTypedArray()
    }

    companion object {
        private const val MAIL_TABLE = "mail"
        private const val PARAMETER_NO_UPDATE = "no_update"

        @JvmStatic
        fun getAuthority(context: Context): String = context.packageName + ".roommailprovider"

        @JvmStatic
        fun getMailUri(authority: String): Uri = Uri.parse("content://$authority/$MAIL_TABLE")

        @JvmStatic
        fun getMailUri(authority: String, mailId: Long): Uri = ContentUris.withAppendedId(getMailUri(authority), mailId)

        @JvmStatic
        fun getMailUriWithNoUpdate(authority: String): Uri =
            getMailUri(authority).buildUpon().appendQueryParameter(PARAMETER_NO_UPDATE, "true").build()

        private fun isNoUpdate(uri: Uri): Boolean = uri.getBooleanQueryParameter(PARAMETER_NO_UPDATE, false)

        /**
         * isUnread -> is_unread, mailBodyURI -> mail_body_uri; snake_case keys stay as they are.
         */
        @JvmStatic
        fun toColumn(key: String): String = key.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").lowercase()

        /**
         * Copies each value under toColumn of its key. Types not listed, such as Double, are
         * stored as their toString text, so 1.5 becomes "1.5". If two keys map to the same column,
         * as isUnread and is_unread do, the one visited later wins.
         */
        private fun toColumns(values: ContentValues): ContentValues {
            val columns = ContentValues()
            values.valueSet().forEach { (key, value) ->
                when (value) {
                    null -> columns.putNull(toColumn(key))
                    is Boolean -> columns.put(toColumn(key), value)
                    is Long -> columns.put(toColumn(key), value)
                    is Int -> columns.put(toColumn(key), value)
                    is String -> columns.put(toColumn(key), value)
                    else -> columns.put(toColumn(key), value.toString())
                }
            }
            return columns
        }
    }
}
