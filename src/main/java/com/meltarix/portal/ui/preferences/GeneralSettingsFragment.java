package com.meltarix.portal.ui.preferences;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import de.web.mobile.android.mail.R;

/**
 * The general settings: screenshots, the delete confirmations for mails and drafts, and whether
 * feedback includes the account details. They are stored in GeneralSettings' preferences file.
 */
public class GeneralSettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // This must come before setPreferencesFromResource. Otherwise the inflated preferences
        // bind to the default preferences file instead of GeneralSettings'.
        getPreferenceManager().setSharedPreferencesName(GeneralSettings.PREFERENCES_NAME);
        setPreferencesFromResource(R.xml.general_settings, rootKey);
    }
}
