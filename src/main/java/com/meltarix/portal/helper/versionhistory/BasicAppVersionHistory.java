/*
 * Holds version codes and version names as read-only views built once in the constructor, so each
 * getter returns that same view on every call.
 */
package com.meltarix.portal.helper.versionhistory;

import java.util.Collections;
import java.util.List;

/**
 * An AppVersionHistory over two given lists.
 */
public final class BasicAppVersionHistory implements AppVersionHistory {
    private final List<Integer> versionCodes;
    private final List<String> versionNames;

    public BasicAppVersionHistory(List<Integer> versionCodes, List<String> versionNames) {
        // The lists are wrapped, not copied: later changes the caller makes to its own list still
        // show here, while writes through the view throw.
        this.versionCodes = Collections.unmodifiableList(versionCodes);
        this.versionNames = Collections.unmodifiableList(versionNames);
    }

    @Override
    public List<Integer> versionCodes() {
        return versionCodes;
    }

    @Override
    public List<String> versionHistory() {
        return versionNames;
    }
}
