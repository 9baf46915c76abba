package com.meltarix.portal.helper

import com.meltarix.portal.database.orm.MailFolder
import com.meltarix.portal.model.Folder

/**
 * [FolderHelper] as an object to hand to view models and trackers.
 */
class FolderHelperWrapper {

    /** The account's inbox, Folder.InvalidFolder if it has none. */
    fun getDefaultFolder(accountId: Long): Folder = FolderHelper.getDefaultFolder(accountId)

    /** FolderTypes.FOLDER_TYPE_* of the folder. */
    fun getFolderServiceType(folder: Folder): Int = FolderHelper.getFolderType(folder)

    /** FolderTypes.FOLDER_TYPE_* of the folder, read from its already loaded row. */
    fun getFolderServiceType(folder: Folder, mailFolder: MailFolder?): Int =
        mailFolder?.takeIf { it.id == folder.folderId }?.type ?: FolderHelper.getFolderType(folder)
}
