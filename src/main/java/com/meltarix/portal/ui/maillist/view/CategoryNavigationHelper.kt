package com.meltarix.portal.ui.maillist.view

import com.meltarix.portal.account.Account
import com.meltarix.portal.android.mail.types.FolderTypes

/**
 * Which smart inbox categories an account can navigate to, in the order they are listed.
 */
class CategoryNavigationHelper {

    /**
     * The folder types of the account's categories: general always, the others when the account
     * has them switched on.
     */
    fun getCategoryFolderTypes(account: Account): List<Int> = buildList {
        // General is always first and contracts always last, whatever else is switched on.
        add(FolderTypes.FOLDER_TYPE_GENERAL)
        if (account.isSmartInboxNewsletterActive) add(FolderTypes.FOLDER_TYPE_NEWSLETTER)
        // Orders are listed when either the orders category or track and trace is on.
        if (account.isOrdersCategoryActive || account.isTrackAndTraceActive) add(FolderTypes.FOLDER_TYPE_ORDERS)
        if (account.isSocialMediaCategoryActive) add(FolderTypes.FOLDER_TYPE_SOCIAL_MEDIA)
        add(FolderTypes.FOLDER_TYPE_CONTRACTS)
    }
}
