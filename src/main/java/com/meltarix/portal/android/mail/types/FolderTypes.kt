/*
 * Defines integer codes for mail folder kinds and string keys for smart and virtual folders, and
 * groups the codes into sets that callers test membership against. Smart folder keys turn into
 * codes through FOLDER_TYPE_TO_NAME, its inverse FOLDER_NAME_TO_TYPE, and
 * convertSmartFolderTypeToFolderType, which sends unrecognized keys to one fallback code. Small
 * predicates decide per-type behaviour such as swiping, undoing deletion and showing the filter
 * button. Three source-retained IntDef annotations let lint check that arguments come from the
 * listed codes.
 */
package com.meltarix.portal.android.mail.types

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

object FolderTypes {

    /**
     * Negative codes are kept apart from the non-negative ones, and none of them is in
     * allFolderTypes.
     */
    const val FOLDER_TYPE_UNIFIED_INBOX = -1
    const val FOLDER_TYPE_UNDEFINED = -100
    const val FOLDER_TYPE_MULTIPLE_SELECTED = -101
    const val FOLDER_TYPE_INBOX = 0
    const val FOLDER_TYPE_DRAFTS = 1
    const val FOLDER_TYPE_SENT = 2
    const val FOLDER_TYPE_TRASH = 3
    const val FOLDER_TYPE_OUTBOX = 4
    const val FOLDER_TYPE_SPAM = 5
    const val FOLDER_TYPE_UNKNOWN = 6
    const val FOLDER_TYPE_DEFAULT = 7
    const val FOLDER_TYPE_ARCHIVE = 8
    const val FOLDER_TYPE_FAVORITES = 9
    const val FOLDER_TYPE_NEWSLETTER = 10
    const val FOLDER_TYPE_ORDERS = 11
    const val FOLDER_TYPE_GENERAL = 12
    /**
     * Codes are not consecutive: no constant uses 13, and SEARCH (15) appears in the IntDefs but
     * in none of the sets below.
     */
    const val FOLDER_TYPE_SOCIAL_MEDIA = 14
    const val FOLDER_TYPE_CONTRACTS = 17
    const val FOLDER_TYPE_SEARCH = 15
    const val FOLDER_TYPE_UNDEFINED_SMART_FOLDER = 16

    const val SMART_FOLDER_TYPE_GENERAL = "general"
    const val SMART_FOLDER_TYPE_SOCIAL = "social"
    const val SMART_FOLDER_TYPE_NEWSLETTER = "newsletter"
    const val SMART_FOLDER_TYPE_ORDERS = "shopping"
    const val SMART_FOLDER_TYPE_CONTRACTS = "contracts"
    const val VIRTUAL_FOLDER_TYPE_FAVORITES = "favorites"

    /**
     * Folder IDs are Long values separate from type codes, so UNIFIED_INBOX_FOLDER_ID (-200)
     * differs from FOLDER_TYPE_UNIFIED_INBOX (-1).
     */
    const val FOLDER_ID_INVALID = -300L
    const val PARENT_FOLDER_ID_NONE = -1L
    const val UNIFIED_INBOX_FOLDER_ID = -200L

    val UNIFIED_INBOX_FOLDERS: Set<Int> = setOf(FOLDER_TYPE_INBOX, FOLDER_TYPE_UNKNOWN)

    val NON_SMARTINBOX_FOLDER_TYPES: Set<Int> = setOf(
        FOLDER_TYPE_FAVORITES,
        FOLDER_TYPE_INBOX,
        FOLDER_TYPE_DRAFTS,
        FOLDER_TYPE_SENT,
        FOLDER_TYPE_TRASH,
        FOLDER_TYPE_OUTBOX,
        FOLDER_TYPE_SPAM,
        FOLDER_TYPE_UNKNOWN,
        FOLDER_TYPE_DEFAULT,
        FOLDER_TYPE_ARCHIVE
    )

    val SMART_INBOX_FOLDER_TYPES: Set<Int> = setOf(
        FOLDER_TYPE_NEWSLETTER,
        FOLDER_TYPE_GENERAL,
        FOLDER_TYPE_SOCIAL_MEDIA,
        FOLDER_TYPE_ORDERS,
        FOLDER_TYPE_CONTRACTS,
        FOLDER_TYPE_UNDEFINED_SMART_FOLDER
    )

    @JvmField
    val SMART_INBOX_FOLDERS: List<Int> = listOf(
        FOLDER_TYPE_NEWSLETTER, FOLDER_TYPE_GENERAL, FOLDER_TYPE_SOCIAL_MEDIA, FOLDER_TYPE_ORDERS
    )
    /**
     * Set plus element builds a new set: the six smart codes plus FAVORITES, seven in all.
     */
    val VIRTUAL_FOLDER_TYPES: Set<Int> = SMART_INBOX_FOLDER_TYPES + FOLDER_TYPE_FAVORITES
    val FOLDER_TYPES_WITH_ONE_INBOX_SWITCH: Set<Int> = setOf(FOLDER_TYPE_INBOX, FOLDER_TYPE_GENERAL)

    /**
     * Each code has its own name, so the map can be inverted without collisions.
     * UNDEFINED_SMART_FOLDER has no entry, so a lookup for 16 yields null.
     */
    val FOLDER_TYPE_TO_NAME: Map<Int, String> = mapOf(
        FOLDER_TYPE_NEWSLETTER to SMART_FOLDER_TYPE_NEWSLETTER,
        FOLDER_TYPE_SOCIAL_MEDIA to SMART_FOLDER_TYPE_SOCIAL,
        FOLDER_TYPE_ORDERS to SMART_FOLDER_TYPE_ORDERS,
        FOLDER_TYPE_GENERAL to SMART_FOLDER_TYPE_GENERAL,
        FOLDER_TYPE_CONTRACTS to SMART_FOLDER_TYPE_CONTRACTS,
        FOLDER_TYPE_FAVORITES to VIRTUAL_FOLDER_TYPE_FAVORITES
    )

    /**
     * The inverse maps "favorites" to 9, while convertSmartFolderTypeToFolderType maps "favorites"
     * to 16 because it has no branch for it.
     */
    @JvmField
    val FOLDER_NAME_TO_TYPE: Map<String, Int> = FOLDER_TYPE_TO_NAME.entries.associate { it.value to it.key }

    /**
     * The annotations only guide lint. At runtime any Int is checked, so 9 returns true and 0
     * returns false.
     */
    @JvmStatic
    fun isVirtualFolderType(@FolderType @VirtualFolderType folderType: Int): Boolean =
        VIRTUAL_FOLDER_TYPES.contains(folderType)

    @JvmStatic
    fun isSmartInboxFolderType(@FolderType @SmartInboxFolderType folderType: Int): Boolean =
        SMART_INBOX_FOLDER_TYPES.contains(folderType)

    val nonSmartInboxFolderTypes: Set<Int> = NON_SMARTINBOX_FOLDER_TYPES
    val smartInboxFolderTypes: Set<Int> = SMART_INBOX_FOLDER_TYPES
    /**
     * This is the union of ten standard and six smart codes, sixteen in all, with no negative
     * codes and no SEARCH.
     */
    val allFolderTypes: Set<Int> = nonSmartInboxFolderTypes + smartInboxFolderTypes

    @JvmStatic
    fun convertSmartFolderTypeToFolderType(folderType: String?): Int {
        // Strings are compared by equality. Null and any other text, including "favorites", fall
        // to the fallback code 16.
        return when (folderType) {
            SMART_FOLDER_TYPE_NEWSLETTER -> FOLDER_TYPE_NEWSLETTER
            SMART_FOLDER_TYPE_SOCIAL -> FOLDER_TYPE_SOCIAL_MEDIA
            SMART_FOLDER_TYPE_ORDERS -> FOLDER_TYPE_ORDERS
            SMART_FOLDER_TYPE_GENERAL -> FOLDER_TYPE_GENERAL
            SMART_FOLDER_TYPE_CONTRACTS -> FOLDER_TYPE_CONTRACTS
            else -> FOLDER_TYPE_UNDEFINED_SMART_FOLDER
        }
    }

    /**
     * Returns true for every code except SPAM (5) and TRASH (3), so SENT (2) gives true.
     */
    fun isDeletionUndoable(folderType: Int): Boolean {
        return folderType != FOLDER_TYPE_SPAM &&
            folderType != FOLDER_TYPE_TRASH
    }

    fun isSwipeEnabledFolder(folderType: Int): Boolean {
        return folderType != FOLDER_TYPE_DRAFTS && folderType != FOLDER_TYPE_OUTBOX
    }

    /**
     * Takes a Long and widens the constants before comparing, so 4L gives false and 0L gives true.
     */
    fun shouldFilterButtonBeVisible(folderType: Long): Boolean {
        return FOLDER_TYPE_OUTBOX.toLong() != folderType && FOLDER_TYPE_SPAM.toLong() != folderType
    }

    /**
     * With SOURCE retention the annotation is dropped after compilation and only serves lint
     * checks.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(
        value = [
            FOLDER_TYPE_UNIFIED_INBOX, FOLDER_TYPE_UNDEFINED, FOLDER_TYPE_MULTIPLE_SELECTED, FOLDER_TYPE_INBOX,
            FOLDER_TYPE_DRAFTS, FOLDER_TYPE_SENT, FOLDER_TYPE_TRASH, FOLDER_TYPE_OUTBOX, FOLDER_TYPE_SPAM,
            FOLDER_TYPE_UNKNOWN, FOLDER_TYPE_DEFAULT, FOLDER_TYPE_ARCHIVE, FOLDER_TYPE_FAVORITES,
            FOLDER_TYPE_NEWSLETTER, FOLDER_TYPE_ORDERS, FOLDER_TYPE_GENERAL, FOLDER_TYPE_SOCIAL_MEDIA,
            FOLDER_TYPE_SEARCH, FOLDER_TYPE_UNDEFINED_SMART_FOLDER, FOLDER_TYPE_CONTRACTS
        ]
    )
    annotation class FolderType

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(
        value = [
            FOLDER_TYPE_FAVORITES, FOLDER_TYPE_NEWSLETTER, FOLDER_TYPE_ORDERS, FOLDER_TYPE_GENERAL,
            FOLDER_TYPE_SOCIAL_MEDIA, FOLDER_TYPE_SEARCH, FOLDER_TYPE_UNDEFINED_SMART_FOLDER, FOLDER_TYPE_CONTRACTS
        ]
    )
    /**
     * This lists SEARCH, so lint accepts 15 here, but isVirtualFolderType still returns false for
     * it.
     */
    annotation class VirtualFolderType

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(
        value = [
            FOLDER_TYPE_NEWSLETTER, FOLDER_TYPE_GENERAL, FOLDER_TYPE_SOCIAL_MEDIA, FOLDER_TYPE_ORDERS,
            FOLDER_TYPE_UNDEFINED_SMART_FOLDER, FOLDER_TYPE_CONTRACTS
        ]
    )
    annotation class SmartInboxFolderType
}
