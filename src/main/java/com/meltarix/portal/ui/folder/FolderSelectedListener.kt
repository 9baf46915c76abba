package com.meltarix.portal.ui.folder

import com.meltarix.portal.model.Folder

/**
 * Told when the user chooses a folder (in the drawer or a category tab).
 */
interface FolderSelectedListener {
    /**
     * Called with the account the chosen folder belongs to.
     */
    fun onFolderSelected(accountId: Long, newFolder: Folder, folderType: Int)
}
