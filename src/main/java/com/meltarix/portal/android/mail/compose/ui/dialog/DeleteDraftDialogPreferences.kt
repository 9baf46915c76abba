package com.meltarix.portal.android.mail.compose.ui.dialog

import android.content.Context

import com.meltarix.portal.ui.preferences.GeneralSettings

/**
 * Whether deleting a draft asks first, as the general settings hold it.
 */
class DeleteDraftDialogPreferences(private val context: Context) {

    /**
     * Read on each access, so a settings change counts at once; true when the key is unset.
     */
    val showDeleteDraftDialog: Boolean
        get() = GeneralSettings.getSharedPreferences(context).getBoolean(GeneralSettings.KEY_CONFIRM_DRAFT_DELETE, true)
}
