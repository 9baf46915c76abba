/*
 * Hosts the single mail screen. It reads the launch extras, builds a MailViewFragment from them on
 * first creation only, and lets the up button close the screen.
 */
package com.meltarix.portal.ui.maildetails

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import com.meltarix.portal.model.Folder
import com.meltarix.portal.util.OpenedFrom
import de.web.mobile.android.mail.R

/**
 * Shows one mail ([MailViewFragment]). Started from the mail list and from new mail notifications
 * with the extras [EXTRA_CLICKED_MAIL_ID], [EXTRA_ACCOUNT_ID], [EXTRA_FOLDER] and
 * [EXTRA_SECTION_OF_ORIGIN].
 */
class MailViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mail_view_activity)
        setTitle(R.string.mail_view_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // This runs only on first creation. After recreation the fragment manager restores the
        // existing fragment, and replacing it would drop that instance for a fresh one.
        if (savedInstanceState == null) {
            // Missing extras fall back to a mail id of -1, a null folder and the UNKNOWN origin
            // value.
            val fragment = MailViewFragment.newInstance(
                intent.getLongExtra(EXTRA_CLICKED_MAIL_ID, -1L),
                IntentCompat.getParcelableExtra(intent, EXTRA_FOLDER, Folder::class.java),
                intent.getIntExtra(EXTRA_SECTION_OF_ORIGIN, OpenedFrom.UNKNOWN.value)
            )
            // commitNow runs the transaction synchronously, so the fragment is attached under TAG
            // before onCreate returns.
            supportFragmentManager.beginTransaction()
                .replace(R.id.mail_view_container, fragment, MailViewFragment.TAG)
                .commitNow()
        }
    }

    /**
     * Up just finishes this activity; it does not navigate to a declared parent.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Callers must build their intents with these same keys for the extras to be found.
     */
    companion object {
        const val EXTRA_CLICKED_MAIL_ID = "MailViewActivity.ClickedMailId"
        const val EXTRA_ACCOUNT_ID = "MailViewActivity.AccountId"
        const val EXTRA_FOLDER = "MailViewActivity.Folder"
        const val EXTRA_SECTION_OF_ORIGIN = "MailViewActivity.SECTION_OF_ORIGIN"
    }
}
