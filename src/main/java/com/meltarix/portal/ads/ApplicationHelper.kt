package com.meltarix.portal.ads

/**
 * Helpers about the app itself.
 */
class ApplicationHelper {

    /**
     * The version name as one number: major * 10000 + minor * 100 + patch, so "7.47.1" gives
     * 74701. Parts that are missing or not numbers count as 0.
     */
    fun generateVersionCodeInt(versionName: String): Int {
        // Only the leading digits of each part count, so "7.47.1-beta" gives 74701 and "7.x" gives
        // 70000. The result keeps version order only while minor and patch stay below 100.
        val parts = versionName.split('.').map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
        return parts.getOrElse(0) { 0 } * 10000 + parts.getOrElse(1) { 0 } * 100 + parts.getOrElse(2) { 0 }
    }
}
