/*
 * Stores a console registered for streaming as a Room row: its kind, access point details, server
 * MAC and nickname, and the registration keys a session and a wake request need.
 */
package com.belmeren.now.common

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.belmeren.now.lib.Target

@Entity
data class RegisteredHost(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val target: Target,
    val apSsid: String?,
    val apBssid: String?,
    val apKey: String?,
    val apName: String?,
    val serverMac: MacAddress,
    val serverNickname: String?,
    val rpRegistKey: ByteArray,
    val rpKeyType: Int,
    val rpKey: ByteArray,
)
