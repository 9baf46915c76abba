package com.meltarix.portal.android.mail.account.data

import android.os.Parcel
import android.os.Parcelable

/**
 * Identifies one stored account: its uuid and its id in the app's database. It is parcelable so
 * that it can travel in intents.
 */
data class AccountId(val uuid: String, val databaseId: Long) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The write order, uuid then databaseId, must match the read order in createFromParcel.
        dest.writeString(uuid)
        dest.writeLong(databaseId)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<AccountId> {
        /**
         * readString()!! throws on a null uuid; writeToParcel always writes the non-null uuid.
         */
        override fun createFromParcel(source: Parcel): AccountId = AccountId(source.readString()!!, source.readLong())

        override fun newArray(size: Int): Array<AccountId?> = arrayOfNulls(size)
    }
}
