/*
 * Carries one Wi-Fi network's check result: its name, its connection and safety flags, a message,
 * and icon and color resource ids. It flattens itself into a Parcel so it can ride in an Intent
 * extra.
 */
package com.ralvilin.malwarfireprotector.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

/**
 * Holds a network data
 */
class WifiNetwork(
    var wifiNetworkName: String = "",
    var isCurrentlyConnected: Boolean = false,
    var isWifiSafe: Boolean = false,
    var connectionStateMessage: String = "",
    @DrawableRes
    var iconResId: Int = 0,
    @ColorRes
    var stateColorResId: Int = 0
) :
    Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(wifiNetworkName)
            // Booleans are written as ints, 1 for true and 0 for false; createFromParcel turns any
            // nonzero value back into true.
            writeInt(if (isCurrentlyConnected) 1 else 0)
            writeInt(if (isWifiSafe) 1 else 0)
            writeString(connectionStateMessage)
            writeInt(iconResId)
            writeInt(stateColorResId)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WifiNetwork> {
        override fun createFromParcel(parcel: Parcel): WifiNetwork {
            // Fields are read in exactly the order writeToParcel writes them, so adding a field
            // means changing both in step.
            return WifiNetwork(
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readInt(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<WifiNetwork?> {
            return arrayOfNulls(size)
        }
    }
}
