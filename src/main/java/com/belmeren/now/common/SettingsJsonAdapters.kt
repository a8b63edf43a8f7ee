/*
 * Moshi adapters for the value types of a settings export: a MAC as its "aa:bb:cc:dd:ee:ff" text
 * and a key as base64, the forms parsePortalSettings reads. Add it to the Moshi builder; targets
 * use Moshi's own enum adapter, which writes and reads the name.
 */
package com.belmeren.now.common

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.util.Base64

object SettingsJsonAdapters {
	@ToJson
	fun macAddressToJson(mac: MacAddress): String = mac.toString()

	@FromJson
	fun macAddressFromJson(text: String): MacAddress = MacAddress(text)

	@ToJson
	fun byteArrayToJson(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

	@FromJson
	fun byteArrayFromJson(text: String): ByteArray = Base64.getDecoder().decode(text)
}
