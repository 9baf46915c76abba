package com.meltarix.portal.ui

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat

import com.meltarix.portal.android.mail.login.weblogin.WebLoginMainActivity
import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.mail.maillist.view.MailListFragment
import com.meltarix.portal.model.Folder
import com.meltarix.portal.ui.main.MainFragment
import com.meltarix.portal.ui.permissionPlayOut.PPPContainer
import com.meltarix.portal.ui.permissionPlayOut.PermissionPlayOutLogicFragment
import com.meltarix.portal.ui.permissionPlayOut.Usecase

import de.web.mobile.android.mail.R

/**
 * The app's launcher: shows the main screen (drawer and mail list) and the permission play-out
 * over it, or the web login when there is no account. Handles the news action (a news URL,
 * opened in a custom tab) and intents that name an account's folder to open (notifications).
 */
class HostActivity : AppCompatActivity() {

    private val mainFragment: MainFragment?
        get() = supportFragmentManager.findFragmentByTag(MainFragment.TAG) as? MainFragment

    private val permissionPlayOutLogicFragment: PermissionPlayOutLogicFragment?
        get() = supportFragmentManager.findFragmentByTag(PermissionPlayOutLogicFragment.TAG) as? PermissionPlayOutLogicFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an account, the web login opens instead. The return ends onCreate before any
        // layout is inflated.
        if (ComponentProvider.getApplicationComponent().preferences.accounts.isEmpty()) {
            startActivity(Intent(this, WebLoginMainActivity::class.java))
            return finish()
        }
        setContentView(R.layout.host_activity)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Only on first creation. After a restore, the fragment manager brings both tagged
        // fragments back, and adding them again would duplicate them.
        if (savedInstanceState == null) {
            val folder = folderOf(intent)
            val mainFragment = if (folder != null) {
                // Falls back to -333L when the intent names a folder but carries no account id.
                MainFragment.newInstance(intent.getLongExtra(EXTRA_ACCOUNT_ID, -333L), folder)
            } else {
                MainFragment.newInstance()
            }
            // commitNow, so both fragments can be found by tag at once, by handleNewsIntent and by
            // any later call.
            supportFragmentManager.beginTransaction()
                .add(R.id.host_main_container, mainFragment, MainFragment.TAG)
                .add(
                    PermissionPlayOutLogicFragment.newInstance(PPPContainer.Host(R.id.host_ppp_container)),
                    PermissionPlayOutLogicFragment.TAG
                )
                .commitNow()
            // Only on first creation, so a restore does not open the news tab again.
            handleNewsIntent(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later getIntent calls return this intent and not the one that started the
        // activity.
        setIntent(intent)
        // If the main fragment cannot be found, the folder is not opened.
        folderOf(intent)?.let { folder ->
            mainFragment?.openFolderFromOutside(intent.getLongExtra(EXTRA_ACCOUNT_ID, -333L), folder)
        }
        handleNewsIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home button, enabled in onCreate, opens the drawer.
        if (item.itemId == android.R.id.home) {
            mainFragment?.openDrawer()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /** The selected account changed: the play-out checks again for the new account. */
    fun onAccountChanged() {
        permissionPlayOutLogicFragment?.accountChanged()
    }

    /**
     * Shows the page of a lead-gen ad as the permission play-out layer, with its close button after
     * [closeButtonDelay] milliseconds.
     */
    fun tryToOpenLeadgenPermissionPlayout(closeButtonDelay: Long, contentUrl: String, campaignId: Long, accountUuid: String) {
        permissionPlayOutLogicFragment?.onPppTriggerClicked(Usecase.LeadgenAd(closeButtonDelay, contentUrl, campaignId, accountUuid))
    }

    private fun handleNewsIntent(intent: Intent) {
        if (intent.action == ACTION_OPEN_NEWS_WITH_URL) {
            // An intent without a URL is ignored.
            val url = intent.getStringExtra(EXTRA_URL) ?: return
            ComponentProvider.getApplicationComponent().customTabsLauncher.openChromeTab(url, this)
        }
    }

    private fun folderOf(intent: Intent): Folder? = IntentCompat.getParcelableExtra(intent, EXTRA_FOLDER, Folder::class.java)

    companion object {
        const val ACTION_OPEN_NEWS_WITH_URL = "action_open_news_with_url"
        const val EXTRA_URL = "URL_EXTRA"
        // These extras share their keys with the mail list's arguments, so the same values can be
        // passed on.
        const val EXTRA_ACCOUNT_ID = MailListFragment.ARG_ACCOUNT_ID
        const val EXTRA_FOLDER = MailListFragment.ARG_FOLDER
    }
}
