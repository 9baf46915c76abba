package com.meltarix.portal.ui.dialog

import android.content.Context

import com.meltarix.portal.ui.preferences.GeneralSettings

/**
 * Whether a mail delete is confirmed first, as the general settings hold it.
 */
class ConfirmDeletePreferences(private val context: Context) {

    /**
     * Defaults to true, so deletes are confirmed until the user turns it off. Read again on every
     * access.
     */
    val showDeleteConfirmation: Boolean
        get() = GeneralSettings.getSharedPreferences(context).getBoolean(GeneralSettings.KEY_CONFIRM_MAIL_DELETE, true)
}
