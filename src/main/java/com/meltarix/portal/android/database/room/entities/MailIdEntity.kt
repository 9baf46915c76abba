package com.meltarix.portal.android.database.room.entities

import androidx.room.ColumnInfo

/**
 * A mail's local id with its remote uid.
 */
data class MailIdEntity(
    @ColumnInfo(name = "id") val id: Long,
    @ColumnInfo(name = "remote_mail_uid") val remoteMailUid: String
)
