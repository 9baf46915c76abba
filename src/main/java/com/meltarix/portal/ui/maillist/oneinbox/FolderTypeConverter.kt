/*
 * Maps folder type constants to the drawable that folder lists show for them.
 */
package com.meltarix.portal.ui.maillist.oneinbox

import androidx.annotation.DrawableRes

import com.meltarix.portal.android.mail.types.FolderTypes

import de.web.mobile.android.mail.R

/**
 * Maps a folder type (see FolderTypes) to what lists of folders show for it.
 */
open class FolderTypeConverter {

    /**
     * Static through JvmStatic, so Java code calls it on the class without going through
     * Companion.
     */
    companion object {

        /**
         * The icon of a folder type; every type not named here (user folders, unknown types) gets
         * the plain folder icon.
         */
        @JvmStatic
        @DrawableRes
        fun getIconResForFolderType(folderType: Int): Int {
            // Inbox and unified inbox share one icon, and every other listed type has its own.
            // User folders and any unknown type get the default folder icon.
            return when (folderType) {
                FolderTypes.FOLDER_TYPE_INBOX, FolderTypes.FOLDER_TYPE_UNIFIED_INBOX -> R.drawable.ic_mail_navigationdrawer_folder_inbox
                FolderTypes.FOLDER_TYPE_DRAFTS -> R.drawable.ic_mail_navigationdrawer_folder_drafts
                FolderTypes.FOLDER_TYPE_SENT -> R.drawable.ic_mail_navigationdrawer_folder_sent
                FolderTypes.FOLDER_TYPE_TRASH -> R.drawable.ic_mail_navigationdrawer_folder_trash
                FolderTypes.FOLDER_TYPE_OUTBOX -> R.drawable.ic_mail_navigationdrawer_folder_outbox
                FolderTypes.FOLDER_TYPE_SPAM -> R.drawable.ic_mail_navigationdrawer_folder_spam
                FolderTypes.FOLDER_TYPE_ARCHIVE -> R.drawable.ic_mail_navigationdrawer_folder_archive
                FolderTypes.FOLDER_TYPE_FAVORITES -> R.drawable.ic_mail_navigationdrawer_folder_favorite
                FolderTypes.FOLDER_TYPE_NEWSLETTER -> R.drawable.ic_mail_navigationdrawer_folder_newsletter
                FolderTypes.FOLDER_TYPE_ORDERS -> R.drawable.ic_mail_navigationdrawer_folder_orders
                FolderTypes.FOLDER_TYPE_GENERAL -> R.drawable.ic_mail_navigationdrawer_folder_general
                FolderTypes.FOLDER_TYPE_SOCIAL_MEDIA -> R.drawable.ic_mail_navigationdrawer_folder_social
                FolderTypes.FOLDER_TYPE_CONTRACTS -> R.drawable.ic_mail_navigationdrawer_folder_contracts
                else -> R.drawable.ic_mail_navigationdrawer_folder_default
            }
        }
    }
}
