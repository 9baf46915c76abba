package com.meltarix.portal.database.orm

import com.meltarix.portal.android.database.room.entities.FolderEntity
import com.meltarix.portal.model.Folder

/**
 * A stored (IMAP) folder as sync and screens read it. [uid] is the folder's remote uid and
 * [totalCount] the number of mails the server reported for it.
 */
data class MailFolder(
    val id: Long,
    val uid: String,
    val accountId: Long,
    val accountUid: String,
    val name: String,
    val path: String,
    val type: Int,
    val etag: String?,
    val unreadCount: Int,
    val totalCount: Int
) {
    /**
     * Based on the count the server reported, not on the mails stored locally.
     */
    val isEmpty: Boolean
        get() = totalCount == 0

    /**
     * Keeps only the local id; the other fields are dropped.
     */
    fun toImapFolder(): Folder.ImapFolder = Folder.ImapFolder(id)

    companion object {
        // totalCount is taken from the entity's hidden total count.
        @JvmStatic
        fun from(entity: FolderEntity): MailFolder = MailFolder(
            id = entity.id,
            uid = entity.remoteUid,
            accountId = entity.accountId,
            accountUid = entity.accountUid,
            name = entity.name,
            path = entity.path,
            type = entity.type,
            etag = entity.etag,
            unreadCount = entity.unreadMailCount,
            totalCount = entity.hiddenTotalCount
        )
    }
}
