/*
 * Holds one manually entered host for JSON export, with an optional server MAC and an external
 * port base that defaults to 9295 when not given.
 */
package com.belmeren.now.common

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SerializedManualHost(
	@Json(name = "host")
	val host: String,
	@Json(name = "server_mac")
	val serverMac: MacAddress?,
	@ExternalPort
	@Json(name = "external_port_base")
	val externalPortBase: Int = 9295,
	@Json(name = "external_wake_port")
	@AmnWakePort
	val externalWakePort: Int? = null,
)
