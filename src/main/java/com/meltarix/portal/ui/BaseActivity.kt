/*
 * Activities built on this class get fifteen app-wide helpers by field injection. Each time one is
 * created, its window is marked secure when screenshots are not enabled. The static setters of
 * BaseActivity_MembersInjector fill the fields, and a helper can only be read after that, because
 * an unset lateinit field throws on access.
 */
package com.meltarix.portal.ui

import android.os.Bundle
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.meltarix.portal.MailApplication
import com.meltarix.portal.account.Preferences
import com.meltarix.portal.android.mail.login.update.ForceAppUpdateHelper
import com.meltarix.portal.android.mail.tracking.ReachTracker
import com.meltarix.portal.android.mail.tracking.Tracker
import com.meltarix.portal.billing.BillingUserInventory
import com.meltarix.portal.cocosconfig.ConfigUpdater
import com.meltarix.portal.consents.ConsentStatusProvider
import com.meltarix.portal.featuretoggle.FeatureManager
import com.meltarix.portal.helper.DeviceInfoHelper
import com.meltarix.portal.manager.PayMailManager
import com.meltarix.portal.notifications.launcher.LauncherBadge
import com.meltarix.portal.service.UserActionServiceHelper
import com.meltarix.portal.trackingcrashes.CrashManager
import com.meltarix.portal.ui.login.reenter.LogoutEventManager
import com.meltarix.portal.ui.pinlock.PinLockManager

import javax.inject.Inject

/**
 * The app's AppCompat base activity: holds the app-wide helpers that subclasses get injected
 * through BaseActivity_MembersInjector, and keeps the window out of screenshots when the general
 * setting does not allow them.
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Each injected field is a non-private lateinit property, so its backing field is public and
     * the injector can assign it straight from Java; making one private or a val would stop that.
     */
    @Inject
    lateinit var trackerHelper: Tracker

    @Inject
    lateinit var preferences: Preferences

    @Inject
    lateinit var launcherBadge: LauncherBadge

    @Inject
    lateinit var payMailManager: PayMailManager

    @Inject
    lateinit var billingUserInventory: BillingUserInventory

    @Inject
    lateinit var reachTracker: ReachTracker

    @Inject
    lateinit var pinLockManager: PinLockManager

    @Inject
    lateinit var crashManager: CrashManager

    @Inject
    lateinit var consentStatusProvider: ConsentStatusProvider

    @Inject
    lateinit var deviceInfoHelper: DeviceInfoHelper

    @Inject
    lateinit var userActionServiceHelper: UserActionServiceHelper

    @Inject
    lateinit var logoutEventManager: LogoutEventManager

    @Inject
    lateinit var configUpdater: ConfigUpdater

    @Inject
    lateinit var forceAppUpdateHelper: ForceAppUpdateHelper

    @Inject
    lateinit var featureManager: FeatureManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The setting is read on every creation, including after a configuration change, but
        // FLAG_SECURE is only ever added: a secure window stays secure, and a changed setting
        // applies to activities created afterwards.
        if (!MailApplication.isScreenshotsEnabled()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
