package com.ralvilin.malwarfireprotector.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Here we store the data of AppsFlyer event.
 *
 * @property isOrganic true if the install is organic otherwise false.
 * @property afSub1 The af_sub1 value of the event.
 */
class AppsFlyerEvent(var isOrganic: Boolean = false, var afSub1: String = "") : Parcelable {

    /**
     * Write order must match createFromParcel: isOrganic as 1 or 0, then afSub1.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt((if (isOrganic) 1 else 0))
        dest.writeString(afSub1)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<AppsFlyerEvent> {
        /**
         * Any nonzero int reads as organic; afSub1 is a non-null String, so the !! holds for
         * parcels written here.
         */
        override fun createFromParcel(source: Parcel): AppsFlyerEvent = AppsFlyerEvent(
            source.readInt() != 0,
            source.readString()!!
        )

        override fun newArray(size: Int): Array<AppsFlyerEvent?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AppsFlyerEvent> = Creator()
    }
}
