package com.meltarix.portal.ui.main

import com.meltarix.portal.model.Folder

/**
 * A folder the main screen is asked to open. [isSpecialFragment] is true for the special
 * folders (orders, and newsletters with the newsletter web view) that replace the mail list.
 */
data class FolderToOpen(
    val accountId: Long,
    val folder: Folder,
    val folderType: Int,
    val isSpecialFragment: Boolean
)
