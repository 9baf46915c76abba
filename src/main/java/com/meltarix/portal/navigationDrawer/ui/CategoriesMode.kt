package com.meltarix.portal.navigationDrawer.ui

import com.meltarix.portal.model.Folder

/**
 * How the drawer lists the smart inbox categories of the selected account.
 */
sealed class CategoriesMode {
    /**
     * The folder the drawer highlights in either mode.
     */
    abstract val selectedFolder: Folder

    /**
     * One Inbox: the general category (type 12) stands in for the inbox, and the categories are
     * shown as tabs of the mail list instead of drawer entries.
     */
    data class OneInbox(override val selectedFolder: Folder) : CategoriesMode()

    /**
     * Classical drawer: the smart categories are listed under the inbox when [showCategories]
     * (never for the unified account), expanded unless the account has them collapsed.
     */
    data class Classical(
        val showCategories: Boolean,
        val categoriesExpanded: Boolean,
        override val selectedFolder: Folder
    ) : CategoriesMode()
}
