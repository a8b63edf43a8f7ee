/*
 * Stand-in for the console's native streaming library: the video a stream asks the console for.
 */
package com.belmeren.now.lib

import android.os.Parcel

enum class Codec { H264, H265 }

data class VideoProfile(
    val width: Int,
    val height: Int,
    val maxFPS: Int,
    val bitrate: Int,
    val codec: Codec,
) {
    fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeInt(maxFPS)
        dest.writeInt(bitrate)
        dest.writeInt(codec.ordinal)
    }

    companion object {
        fun createFromParcel(source: Parcel) = VideoProfile(
            source.readInt(), source.readInt(), source.readInt(), source.readInt(), Codec.values()[source.readInt()]
        )
    }
}
