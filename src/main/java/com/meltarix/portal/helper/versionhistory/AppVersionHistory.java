package com.meltarix.portal.helper.versionhistory;

import java.util.List;

/**
 * The app versions installed on this device, oldest first.
 */
public interface AppVersionHistory {
    /** The version codes, oldest first. */
    List<Integer> versionCodes();

    /** The version names, oldest first. */
    List<String> versionHistory();
}
