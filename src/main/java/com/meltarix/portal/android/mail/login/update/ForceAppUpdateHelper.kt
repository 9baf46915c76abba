package com.meltarix.portal.android.mail.login.update

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import com.meltarix.portal.android.mail.login.R

import timber.log.Timber

/**
 * Shows the dialog that asks for an app update when the feature config requires one; the only way
 * on is the app's store page.
 */
class ForceAppUpdateHelper {
    private var dialog: AlertDialog? = null

    fun showForceAppUpdateDialog(activity: Activity) {
        // A second request while the dialog is still on screen is ignored, so dialogs never stack.
        if (dialog?.isShowing == true) {
            return
        }
        // Not cancelable: back presses and outside taps do not dismiss it, so the store button is
        // the only way out.
        dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.force_update_title)
            .setMessage(R.string.force_update_message)
            .setCancelable(false)
            .setPositiveButton(R.string.force_update_button) { _, _ -> openStorePage(activity) }
            .show()
    }

    private fun openStorePage(activity: Activity) {
        val packageName = activity.packageName
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            Timber.w(e, "No app store to open")
        }
        // Finishes the activity even when no store app could be opened, so the screen cannot be
        // used past the dialog.
        activity.finish()
    }
}
