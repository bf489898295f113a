package com.ralvilin.malwarfireprotector.model

import android.os.Parcel
import android.os.Parcelable
import com.ralvilin.malwarfireprotector.model.enums.ConnectionState

/**
 * A model class to store the connection info.
 *
 * @property isConnected true if a connection is established otherwise false.
 * @property connectionState The current connection state.
 * */
class ConnectionInfo(
    var isConnected: Boolean = false,
    var connectionState: ConnectionState = ConnectionState.DISCONNECTED
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt((if (isConnected) 1 else 0))
        // The enum is stored by its name, so renaming a ConnectionState constant breaks reading
        // parcels written with the old name.
        dest.writeString(connectionState.name)
    }

    class Creator : Parcelable.Creator<ConnectionInfo> {
        /**
         * valueOf throws IllegalArgumentException if the stored name matches no ConnectionState
         * constant.
         */
        override fun createFromParcel(source: Parcel): ConnectionInfo = ConnectionInfo(
            source.readInt() != 0,
            ConnectionState.valueOf(source.readString()!!)
        )

        override fun newArray(size: Int): Array<ConnectionInfo?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ConnectionInfo> = Creator()
    }
}
