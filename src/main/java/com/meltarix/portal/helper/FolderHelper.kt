package com.meltarix.portal.helper

import com.meltarix.portal.account.Account
import com.meltarix.portal.android.mail.types.FolderTypes
import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.model.Folder

/**
 * Finds an account's folder of a type and the type of a folder, over real and virtual folders.
 * Reads the database on the calling thread.
 */
object FolderHelper {

    /**
     * Read from ComponentProvider on each access rather than captured once.
     */
    private val component get() = ComponentProvider.getApplicationComponent()

    /**
     * FolderTypes.FOLDER_TYPE_* of the folder: the unified inbox for its placeholder id,
     * FOLDER_TYPE_UNDEFINED for no or an unknown folder.
     */
    @JvmStatic
    fun getFolderType(folder: Folder?): Int = when (folder) {
        is Folder.ImapFolder ->
            if (folder.folderId == FolderTypes.UNIFIED_INBOX_FOLDER_ID) {
                // The placeholder id is answered before any database lookup.
                FolderTypes.FOLDER_TYPE_UNIFIED_INBOX
            } else {
                // No stored row for the folder gives FOLDER_TYPE_UNDEFINED.
                component.folderRepository.getMailFolder(folder)?.type ?: FolderTypes.FOLDER_TYPE_UNDEFINED
            }
        is Folder.VirtualFolder ->
            component.virtualFolderRepository.getVirtualFolder(folder)
                ?.let { FolderTypes.FOLDER_NAME_TO_TYPE[it.type] ?: FolderTypes.FOLDER_TYPE_UNDEFINED_SMART_FOLDER }
                ?: FolderTypes.FOLDER_TYPE_UNDEFINED
        else -> FolderTypes.FOLDER_TYPE_UNDEFINED
    }

    /**
     * The account's folder of the type: for a virtual folder type its virtual folder (else a real
     * folder of that type), for the unified inbox type the unified inbox. Folder.InvalidFolder
     * when the account has none.
     */
    @JvmStatic
    fun getFolderForType(folderType: Int, accountId: Long): Folder {
        // Checked first: the unified inbox is a placeholder for all accounts, so accountId plays
        // no part.
        if (folderType == FolderTypes.FOLDER_TYPE_UNIFIED_INBOX) {
            return Folder.ImapFolder(FolderTypes.UNIFIED_INBOX_FOLDER_ID)
        }
        // A virtual type whose virtual folder is missing falls through to a real folder of the
        // same type.
        val virtualFolder = if (FolderTypes.isVirtualFolderType(folderType)) {
            component.virtualFolderRepository.getVirtualFolderBlocking(accountId, folderType)
        } else {
            null
        }
        return virtualFolder
            ?: component.folderRepository.getMailFolder(accountId, folderType)?.toImapFolder()
            ?: Folder.InvalidFolder
    }

    /** The account's inbox. */
    @JvmStatic
    fun getDefaultFolder(accountId: Long): Folder = getFolderForType(FolderTypes.FOLDER_TYPE_INBOX, accountId)

    /**
     * With One Inbox active, the account's inbox is shown as its general smart folder: returns
     * that folder for the inbox, when the account has it; otherwise the folder itself.
     */
    @JvmStatic
    fun getSmartInboxFolderOrDefault(folder: Folder, account: Account?): Folder {
        // The cheap checks come first so the database read in getFolderType only happens for an
        // account with One Inbox active.
        if (account == null || !account.isOneInboxActive || getFolderType(folder) != FolderTypes.FOLDER_TYPE_INBOX) {
            return folder
        }
        val general = getFolderForType(FolderTypes.FOLDER_TYPE_GENERAL, account.id)
        // An account without a general smart folder keeps its plain inbox.
        return if (general.isInvalidFolder) folder else general
    }
}
