/*
 * Bundles a connection info and an AppsFlyer event so both travel together through a Parcel.
 * Writing and reading hand each part to that part's own writeToParcel and CREATOR.
 */
package com.ralvilin.malwarfireprotector.model

import android.os.Parcel
import android.os.Parcelable

class InstallState(var connectionInfo: ConnectionInfo = ConnectionInfo(),

                   var appsFlyerEvent: AppsFlyerEvent = AppsFlyerEvent()) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        connectionInfo.writeToParcel(dest, 0)
        appsFlyerEvent.writeToParcel(dest, 0)
    }

    companion object CREATOR : Parcelable.Creator<InstallState> {
        override fun createFromParcel(parcel: Parcel): InstallState {
            // Reads in the same order writeToParcel writes, connection info first; swapping either
            // side would misread the parcel.
            return InstallState(
                    ConnectionInfo.CREATOR.createFromParcel(parcel),
                    AppsFlyerEvent.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<InstallState?> = arrayOfNulls(size)
    }
}
