package com.meltarix.portal.ui.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The general settings that GeneralSettingsFragment shows, kept in one SharedPreferences file that
 * the rest of the app reads.
 */
public class GeneralSettings {
    /**
     * GeneralSettingsFragment stores into this file. Changing the name or a key below leaves the
     * stored values unread, and the defaults apply again.
     */
    public static final String PREFERENCES_NAME = "GeneralPreferencePreferences";
    public static final String KEY_SCREENSHOTS_ENABLED = "screenshots_enabled";
    public static final String KEY_CONFIRM_MAIL_DELETE = "confirm_mail_delete";
    public static final String KEY_CONFIRM_DRAFT_DELETE = "confirm_draft_delete";
    /** Read by FeedbackBuilder under this name. */
    public static final String KEY_FEEDBACK_SEND_DETAILS = "feedback_settings";

    private final Context context;

    /**
     * Nothing is cached: every read goes to the preferences file and sees the latest stored value.
     */
    public GeneralSettings(Context context) {
        this.context = context;
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean isScreenshotsEnabled() {
        // Screenshots are allowed until the user turns them off.
        return getSharedPreferences(context).getBoolean(KEY_SCREENSHOTS_ENABLED, true);
    }
}
