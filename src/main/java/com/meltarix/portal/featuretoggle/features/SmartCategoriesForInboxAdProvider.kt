package com.meltarix.portal.featuretoggle.features

import com.meltarix.portal.android.mail.types.FolderTypes

/**
 * The smart inbox categories in which inbox ads may be shown.
 */
class SmartCategoriesForInboxAdProvider {

    /**
     * A new list on each call; inbox ads are allowed only in these smart categories.
     */
    fun getSmartCategoriesAllowedToDisplayAds(): List<String> = listOf(
        FolderTypes.SMART_FOLDER_TYPE_GENERAL,
        FolderTypes.SMART_FOLDER_TYPE_NEWSLETTER,
        FolderTypes.SMART_FOLDER_TYPE_SOCIAL,
    )
}
