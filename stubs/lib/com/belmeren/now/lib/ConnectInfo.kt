/*
 * Stand-in for the console's native streaming library (a device library, not rebuilt here): what
 * a stream needs to reach one console, handed to the stream screen as a Parcelable extra.
 */
package com.belmeren.now.lib

import android.os.Parcel
import android.os.Parcelable

class ConnectInfo(
    val ps5: Boolean,
    val hostAddr: String,
    val rpRegistKey: ByteArray,
    val rpKey: ByteArray,
    val videoProfile: VideoProfile,
    val externalPortBase: Int,
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (ps5) 1 else 0)
        dest.writeString(hostAddr)
        dest.writeByteArray(rpRegistKey)
        dest.writeByteArray(rpKey)
        videoProfile.writeToParcel(dest, flags)
        dest.writeInt(externalPortBase)
    }

    companion object CREATOR : Parcelable.Creator<ConnectInfo> {
        override fun createFromParcel(source: Parcel) = ConnectInfo(
            source.readInt() == 1,
            source.readString()!!,
            source.createByteArray()!!,
            source.createByteArray()!!,
            VideoProfile.createFromParcel(source),
            source.readInt(),
        )

        override fun newArray(size: Int) = arrayOfNulls<ConnectInfo>(size)
    }
}
