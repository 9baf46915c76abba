package com.meltarix.portal.helper.versionhistory;

import android.content.Context;

/**
 * Gives the history of app versions installed on this device.
 */
public interface AppVersionHistoryFactory {
    /**
     * Builds the history for the app that the given context belongs to.
     */
    AppVersionHistory appVersionHistoryInfo(Context context);
}
