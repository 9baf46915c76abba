package com.meltarix.portal.ui.preferences;

import androidx.appcompat.widget.Toolbar;

import com.meltarix.portal.ui.BaseActivity;

import de.web.mobile.android.mail.R;

/**
 * Base of the settings screens: an AppCompat activity whose layout has a toolbar as action bar.
 */
public abstract class BaseMaterialSettingsActivity extends BaseActivity {

    /**
     * Call after setContentView: the layout must contain R.id.toolbar, and findViewById finds
     * nothing before the content is set.
     */
    protected void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /** The screen's name, e.g. for tracking. */
    public abstract String getScreenName();
}
