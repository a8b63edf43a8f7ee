/*
 * Holds one registered host for JSON export, with the keys as raw bytes and the server MAC.
 */
package com.belmeren.now.common

import com.belmeren.now.lib.Target
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi generates the adapter, which asks Moshi for adapters for Target, MacAddress and ByteArray,
 * so the keys come out as base64 only where SettingsJsonAdapters is registered.
 */
@JsonClass(generateAdapter = true)
data class SerializedRegisteredHost(
	@Json(name = "target")
	val target: Target,
	@Json(name = "ap_ssid")
	val apSsid: String?,
	@Json(name = "ap_bssid")
	val apBssid: String?,
	@Json(name = "ap_key")
	val apKey: String?,
	@Json(name = "ap_name")
	val apName: String?,
	@Json(name = "server_mac")
	val serverMac: MacAddress,
	@Json(name = "server_nickname")
	val serverNickname: String?,
	@Json(name = "rp_regist_key")
	val rpRegistKey: ByteArray,
	@Json(name = "rp_key_type")
	val rpKeyType: Int,
	@Json(name = "rp_key")
	val rpKey: ByteArray,
) {
	/**
	 * Copies every field except the Room id, so the export carries no row key; both key arrays are
	 * shared with the host, not copied.
	 */
	constructor(host: RegisteredHost) : this(
			target = host.target,
			apSsid = host.apSsid,
			apBssid = host.apBssid,
			apKey = host.apKey,
			apName = host.apName,
			serverMac = host.serverMac,
			serverNickname = host.serverNickname,
			rpRegistKey = host.rpRegistKey,
			rpKeyType = host.rpKeyType,
			rpKey = host.rpKey,
	)
}
