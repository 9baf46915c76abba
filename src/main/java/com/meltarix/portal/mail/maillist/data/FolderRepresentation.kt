package com.meltarix.portal.mail.maillist.data

import com.meltarix.portal.model.Folder

/**
 * A mail list showing one folder of an account; [id] is the folder's id.
 */
data class FolderRepresentation(
    val accountId: Long,
    val folder: Folder,
    val folderType: Int
) : MailListRepresentation {
    val id: Long get() = folder.folderId
}
