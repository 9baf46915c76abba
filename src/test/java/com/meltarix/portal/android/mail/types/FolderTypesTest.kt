/*
 * Checks the static folder-type helpers of FolderTypes: how smart-folder type texts map to numeric
 * folder types, and how the predicates group numeric types and decide, per type, whether deletion
 * can be undone, swiping is enabled or the filter button is shown.
 */
package com.meltarix.portal.android.mail.types

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FolderTypesTest {

    @Test
    fun smartFolderTypeTextsConvertToFolderTypes() {
        assertEquals(10, FolderTypes.convertSmartFolderTypeToFolderType("newsletter"))
        assertEquals(14, FolderTypes.convertSmartFolderTypeToFolderType("social"))
        assertEquals(11, FolderTypes.convertSmartFolderTypeToFolderType("shopping"))
        assertEquals(12, FolderTypes.convertSmartFolderTypeToFolderType("general"))
        assertEquals(17, FolderTypes.convertSmartFolderTypeToFolderType("contracts"))
        assertEquals(16, FolderTypes.convertSmartFolderTypeToFolderType("favorites"))
        // A null text yields 16, the same type that "favorites" maps to.
        assertEquals(16, FolderTypes.convertSmartFolderTypeToFolderType(null))
    }

    @Test
    fun typeSetsAndRules() {
        assertTrue(FolderTypes.isVirtualFolderType(9))
        assertTrue(FolderTypes.isVirtualFolderType(16))
        assertFalse(FolderTypes.isVirtualFolderType(0))
        assertTrue(FolderTypes.isSmartInboxFolderType(17))
        assertFalse(FolderTypes.isSmartInboxFolderType(9))

        // Types 5 and 3 are not undoable but 0 is. The swipe and filter checks below exclude other
        // types in the same way, and the filter check takes a Long rather than an Int.
        assertFalse(FolderTypes.isDeletionUndoable(5))
        assertFalse(FolderTypes.isDeletionUndoable(3))
        assertTrue(FolderTypes.isDeletionUndoable(0))
        assertFalse(FolderTypes.isSwipeEnabledFolder(1))
        assertFalse(FolderTypes.isSwipeEnabledFolder(4))
        assertTrue(FolderTypes.isSwipeEnabledFolder(2))
        assertFalse(FolderTypes.shouldFilterButtonBeVisible(4L))
        assertFalse(FolderTypes.shouldFilterButtonBeVisible(5L))
        assertTrue(FolderTypes.shouldFilterButtonBeVisible(0L))
    }
}
