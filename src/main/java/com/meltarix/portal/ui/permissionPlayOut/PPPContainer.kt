package com.meltarix.portal.ui.permissionPlayOut

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.IdRes

/**
 * Where the permission play-out shows its layers: the id of the container view they are added to.
 */
sealed class PPPContainer(@IdRes val containerId: Int) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * Only the id is written; each CREATOR reads it back. A new field must be written here and
     * read in every createFromParcel in the same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(containerId)
    }

    /** The main screen (HostActivity): the only host that runs the app-start check. */
    class Host(@IdRes containerId: Int) : PPPContainer(containerId) {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Host> = object : Parcelable.Creator<Host> {
                // Each subclass needs its own CREATOR; Host is rebuilt from the single int.
                override fun createFromParcel(source: Parcel) = Host(source.readInt())
                override fun newArray(size: Int) = arrayOfNulls<Host>(size)
            }
        }
    }
}
