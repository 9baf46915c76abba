package com.meltarix.portal.ui.maillist.oneinbox

import androidx.annotation.DrawableRes

import de.web.mobile.android.mail.R

/**
 * Maps a folder type (see FolderTypes) to what lists of folders show for it.
 */
open class FolderTypeConverter {

    companion object {

        /**
         * The icon of a folder type; every type not named here (user folders, unknown types) gets
         * the plain folder icon.
         */
        @JvmStatic
        @DrawableRes
        fun getIconResForFolderType(folderType: Int): Int {
            return when (folderType) {
                0, -1 -> R.drawable.ic_mail_navigationdrawer_folder_inbox
                1 -> R.drawable.ic_mail_navigationdrawer_folder_drafts
                2 -> R.drawable.ic_mail_navigationdrawer_folder_sent
                3 -> R.drawable.ic_mail_navigationdrawer_folder_trash
                4 -> R.drawable.ic_mail_navigationdrawer_folder_outbox
                5 -> R.drawable.ic_mail_navigationdrawer_folder_spam
                8 -> R.drawable.ic_mail_navigationdrawer_folder_archive
                9 -> R.drawable.ic_mail_navigationdrawer_folder_favorite
                10 -> R.drawable.ic_mail_navigationdrawer_folder_newsletter
                11 -> R.drawable.ic_mail_navigationdrawer_folder_orders
                12 -> R.drawable.ic_mail_navigationdrawer_folder_general
                14 -> R.drawable.ic_mail_navigationdrawer_folder_social
                17 -> R.drawable.ic_mail_navigationdrawer_folder_contracts
                else -> R.drawable.ic_mail_navigationdrawer_folder_default
            }
        }
    }
}
