/*
 * Shows the general settings screen by placing a GeneralSettingsFragment in the shared fragment
 * container layout and wiring its toolbar up arrow and back press to finish the activity.
 * Dependencies come from the application component during onCreate. onSaveInstanceState stores a
 * marker int that onCreate reads on recreation, so the fragment the FragmentManager restores is
 * not replaced by a new one. Each onResume reports the settings section to the tracker.
 */
package com.meltarix.portal.ui.preferences;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.activity.OnBackPressedCallback;

import com.meltarix.portal.android.mail.tracking.Tracker;
import com.meltarix.portal.debug.AdvertisementModule;
import com.meltarix.portal.debug.AppSettingsModule;
import com.meltarix.portal.debug.BadgesModule;
import com.meltarix.portal.debug.JobsModule;
import com.meltarix.portal.debug.LoginWizardModule;
import com.meltarix.portal.debug.NewsletterModule;
import com.meltarix.portal.debug.OneInboxModule;
import com.meltarix.portal.debug.OtherModule;
import com.meltarix.portal.debug.RatingTypeModule;
import com.meltarix.portal.debug.Swipe2UpsellModule;
import com.meltarix.portal.debug.Tracking2Module;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.tracking.MailTrackerSections;

import de.web.mobile.android.mail.R;

import io.palaima.debugdrawer.DebugDrawer;

import javax.inject.Inject;

/**
 * Settings screen that hosts GeneralSettingsFragment; the injected debug modules are not read
 * here, and debugDrawer only by the back-press check.
 */
public class GeneralSettingsActivity extends BaseMaterialSettingsActivity {
    /**
     * Bundle key and marker value. Every save writes 5 under this key, so a restored bundle
     * normally carries it, while a first launch has no bundle at all.
     */
    private static final String ROTATION = "screen_rotating";
    private static final int ROTATION_VALUE = 5;

    @Inject
    Tracker tracker;

    @Inject
    JobsModule jobsModule;

    @Inject
    AdvertisementModule advertisementModule;

    @Inject
    Swipe2UpsellModule swipe2UpsellModule;

    @Inject
    BadgesModule badgesModule;

    @Inject
    OneInboxModule oneInboxModule;

    @Inject
    RatingTypeModule ratingTypeModule;

    @Inject
    AppSettingsModule appSettingsModule;

    @Inject
    NewsletterModule newsletterModule;

    @Inject
    LoginWizardModule loginWizardModule;

    @Inject
    Tracking2Module tracking2Module;

    @Inject
    OtherModule otherModule;

    DebugDrawer debugDrawer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withfragmentcontainer);
        // Injection runs here, before onResume, which dereferences tracker. Moving it later would
        // leave tracker null on first resume.
        ComponentProvider.getApplicationComponent().inject(this);
        handleBackPress();
        setupToolbar();
        // Relies on setupToolbar having installed an action bar. Otherwise getSupportActionBar
        // returns null and this call throws NullPointerException.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final GeneralSettingsFragment fragment = new GeneralSettingsFragment();
        // Example: after a rotation the bundle holds ROTATION=5, the check is false, and the
        // restored fragment stays in place. A bundle lacking the key makes getInt return 0, so 0
        // != 5 and a new fragment replaces the container.
        if (savedInstanceState != null) {
            if (savedInstanceState.getInt(ROTATION) != ROTATION_VALUE) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, fragment, "GeneralSettingsFragment.TAG")
                        .commit();
            }
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment, "GeneralSettingsFragment.TAG")
                    .commit();
        }
    }

    private void handleBackPress() {
        // Registered with this activity as lifecycle owner and enabled from the start, so it
        // handles back presses only while the activity is at least started.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (debugDrawer != null && debugDrawer.isDrawerOpen()) {
                    debugDrawer.closeDrawer();
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written before super so the marker is in the same bundle that onCreate later receives.
        outState.putInt(ROTATION, ROTATION_VALUE);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including returns from other screens, so one visit can be counted
        // several times.
        tracker.callAccountIndependentTracker(MailTrackerSections.SETTINGS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so the menu event counts as consumed even when it is not
        // the home button.
        return true;
    }

    @Override
    public String getScreenName() {
        return "general_settings";
    }
}
