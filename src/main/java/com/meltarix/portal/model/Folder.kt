/*
 * Models the folder to open as a sealed type whose three kinds share a single folderId field.
 * Equality needs the same runtime class, so an ImapFolder and a VirtualFolder with the same id are
 * different folders. Only the id goes into a parcel and the kind does not, so a reader must use
 * the CREATOR of the kind that was written. InvalidFolder is a singleton, and reading it back
 * returns that same object.
 */
package com.meltarix.portal.model

import android.os.Parcel
import android.os.Parcelable
import com.meltarix.portal.android.mail.types.FolderTypes

/**
 * A folder the app can open: a real (IMAP) folder, a virtual (smart) folder, or no valid folder.
 * Two folders are equal when their kinds and ids are equal. Intents carry folders, so each kind is
 * Parcelable.
 */
sealed class Folder(val folderId: Long) : Parcelable {

    /**
     * A type check, so it holds only for the InvalidFolder object and not for an ImapFolder or
     * VirtualFolder that happens to carry the invalid id.
     */
    val isInvalidFolder: Boolean
        get() = this is InvalidFolder

    /**
     * Comparing javaClass rather than using `is` keeps equality symmetric between kinds:
     * ImapFolder(5) and VirtualFolder(5) are not equal in either direction.
     */
    override fun equals(other: Any?): Boolean = other is Folder && other.javaClass == javaClass && other.folderId == folderId

    /**
     * Hashing only the id stays consistent with equals, because equal folders always have equal
     * ids; different kinds with one id just share a bucket.
     */
    override fun hashCode(): Int = folderId.hashCode()

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // One long is the whole parcel layout, and every CREATOR below reads exactly one long
        // back.
        dest.writeLong(folderId)
    }

    class ImapFolder(folderId: Long) : Folder(folderId) {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ImapFolder> = object : Parcelable.Creator<ImapFolder> {
                override fun createFromParcel(source: Parcel) = ImapFolder(source.readLong())
                override fun newArray(size: Int) = arrayOfNulls<ImapFolder>(size)
            }
        }
    }

    class VirtualFolder(folderId: Long) : Folder(folderId) {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<VirtualFolder> = object : Parcelable.Creator<VirtualFolder> {
                override fun createFromParcel(source: Parcel) = VirtualFolder(source.readLong())
                override fun newArray(size: Int) = arrayOfNulls<VirtualFolder>(size)
            }
        }
    }

    object InvalidFolder : Folder(FolderTypes.FOLDER_ID_INVALID) {
        @JvmField
        val CREATOR: Parcelable.Creator<InvalidFolder> = object : Parcelable.Creator<InvalidFolder> {
            override fun createFromParcel(source: Parcel): InvalidFolder {
                // The stored id is read and dropped so the parcel's read position moves past it,
                // keeping any values written after this folder aligned.
                source.readLong()
                return InvalidFolder
            }

            override fun newArray(size: Int) = arrayOfNulls<InvalidFolder>(size)
        }
    }
}
