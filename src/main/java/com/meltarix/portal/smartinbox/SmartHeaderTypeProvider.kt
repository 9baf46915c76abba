package com.meltarix.portal.smartinbox

import com.meltarix.portal.android.mail.mailsync.repo.VirtualFolderRepository
import com.meltarix.portal.android.mail.types.FolderTypes
import com.meltarix.portal.database.orm.Mail

import dagger.Reusable

/**
 * Provides the SmartHeader type via associated smart folder of the mail.
 */
@Reusable
class SmartHeaderTypeProvider(private val virtualFolderRepository: VirtualFolderRepository) {
    /**
     * returns [SmartHeaderType] based on the smart folders of the mail
     */
    fun byMail(mail: Mail): SmartHeaderType {
        // Maps each smart folder name of the mail to a folder type id, so a mail in several smart
        // folders yields several ids.
        val folderTypeList = virtualFolderRepository.getVirtualFoldersForMail(mail.id)
            .map { FolderTypes.convertSmartFolderTypeToFolderType(it.name) }

        // Folder type ids, checked in order of precedence
        return when {
            // The first match wins. A mail that is both important and a newsletter gets IMPORTANT,
            // so reordering these branches changes the header shown.
            folderTypeList.contains(FolderTypes.FOLDER_TYPE_GENERAL) -> SmartHeaderType.IMPORTANT
            folderTypeList.contains(FolderTypes.FOLDER_TYPE_NEWSLETTER) -> SmartHeaderType.NEWSLETTER
            folderTypeList.contains(FolderTypes.FOLDER_TYPE_ORDERS) -> SmartHeaderType.TNT
            folderTypeList.contains(FolderTypes.FOLDER_TYPE_SOCIAL_MEDIA) -> SmartHeaderType.SOCIAL_MEDIA
            folderTypeList.contains(FolderTypes.FOLDER_TYPE_CONTRACTS) -> SmartHeaderType.CONTRACT
            else -> SmartHeaderType.NONE
        }
    }
}
