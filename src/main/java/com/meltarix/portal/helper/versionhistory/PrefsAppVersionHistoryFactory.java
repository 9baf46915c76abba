/*
 * Records each app version that runs, in the "app_versions" SharedPreferences, and returns the
 * history. Two lists are kept: integer version codes stored as CSV under version_history, capped
 * at 10, and version names under formatted_version_history, which has no cap. Each call appends
 * the current version when it is new, writes back asynchronously with apply, and returns both
 * lists.
 */
package com.meltarix.portal.helper.versionhistory;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltarix.portal.ads.ApplicationHelper;
import com.meltarix.portal.mail.BuildConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dmfs.iterables.CsvIterable;

public final class PrefsAppVersionHistoryFactory implements AppVersionHistoryFactory {
    /**
     * Constant for the key used to store the version history in shared preferences.
     */
    private static final String KEY_VERSIONS = "version_history";
    private static final String KEY_VERSIONS_FORMATTED = "formatted_version_history";
    private static final int MAX_VERSIONS = 10;
    private static final char SEPARATOR = ',';

    @Override
    public AppVersionHistory appVersionHistoryInfo(Context context) {

        final ApplicationHelper helper = new ApplicationHelper();

        final SharedPreferences sharedPreferences = context.getSharedPreferences("app_versions", Context.MODE_PRIVATE);
        // The default "0" makes a first run record 0 followed by the current code, e.g.
        // "0,<code>".
        final String versionHistory = sharedPreferences.getString(KEY_VERSIONS, "0");

        // Convert version history to list
        final List<Integer> currentVersions = new ArrayList<>(MAX_VERSIONS);
        for (String oldVersion : new CsvIterable(versionHistory, SEPARATOR)) {
            // Drops the oldest entry once 10 are held, so a stored list of 12 codes is read back
            // as its last 10.
            if (currentVersions.size() == MAX_VERSIONS) {
                currentVersions.remove(0);
            }
            try {
                currentVersions.add(Integer.parseInt(oldVersion));
            } catch (NumberFormatException e) {
                // A single corrupt entry makes the whole call fail instead of skipping that entry.
                throw new RuntimeException("Illegal number in version history.", e);
            }
        }

        // Write new version history
        int newVersionCode = helper.generateVersionCodeInt(BuildConfig.VERSION_NAME);
        // The code is appended only when it differs from the last one, so repeated launches of the
        // same version add nothing. A switch back to an older version does add it again, e.g. [A,
        // B] running A gives [A, B, A].
        if (currentVersions.size() == 0 || currentVersions.get(currentVersions.size() - 1) != newVersionCode) {
            if (currentVersions.size() == MAX_VERSIONS) {
                currentVersions.remove(0);
            }

            currentVersions.add(newVersionCode);
            // The capacity is only a size hint of about 7 characters per entry; the builder grows
            // as needed.
            StringBuilder newVersionHistory = new StringBuilder(currentVersions.size() * 7);
            boolean first = true;
            for (int version : currentVersions) {
                if (first) {
                    first = false;
                } else {
                    newVersionHistory.append(SEPARATOR);
                }
                newVersionHistory.append(Integer.toString(version));
            }

            sharedPreferences.edit().putString(KEY_VERSIONS, newVersionHistory.toString()).apply();
        }


        return new BasicAppVersionHistory(currentVersions, getFormattedVersionHistory(sharedPreferences));
    }

    private List<String> getFormattedVersionHistory(SharedPreferences sharedPreferences) {
        final String versionHistory = sharedPreferences.getString(KEY_VERSIONS_FORMATTED, "");
        // The names are stored each followed by a comma, such as "a,b,", and split drops the
        // trailing empty piece. An empty stored value splits into a list holding one empty string.
        List<String> formattedVersionHistory = new ArrayList<>(Arrays.asList(versionHistory.split(",")));

        if (!versionHistory.contains(BuildConfig.VERSION_NAME)) {
            final String versionToSave = versionHistory + BuildConfig.VERSION_NAME + ',';
            sharedPreferences.edit().putString(KEY_VERSIONS_FORMATTED, versionToSave).apply();
            formattedVersionHistory.add(BuildConfig.VERSION_NAME);
        }
        return formattedVersionHistory;
    }
}
