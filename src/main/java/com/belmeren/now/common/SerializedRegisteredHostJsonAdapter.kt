/*
 * Converts a SerializedRegisteredHost to and from a JSON object, field by field, using Moshi
 * adapters looked up once from the Moshi instance passed in. toJson always writes all ten keys in
 * a fixed order. fromJson accepts the keys in any order, keeps the last value seen for a repeated
 * key, and skips unknown keys. The five string fields may be absent or null. Target, server_mac,
 * both keys and the key type must be present and non-null, or reading fails with a
 * JsonDataException built by Moshi's Util helpers.
 */
package com.belmeren.now.common

import com.belmeren.now.lib.Target
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SerializedRegisteredHostJsonAdapter(moshi: Moshi) : JsonAdapter<SerializedRegisteredHost>() {
	/**
	 * The position of each name in this list is the number selectName returns, so the when
	 * branches in fromJson must keep the same order; for example, "server_mac" is index 5.
	 */
	private val options: JsonReader.Options = JsonReader.Options.of("target", "ap_ssid", "ap_bssid",
			"ap_key", "ap_name", "server_mac", "server_nickname", "rp_regist_key", "rp_key_type",
			"rp_key")

	private val targetAdapter: JsonAdapter<Target> = moshi.adapter<Target>(Target::class.java,
			emptySet(), "target")

	/**
	 * One adapter serves all five nullable String fields; the last argument only labels the
	 * property in Moshi's lookup errors.
	 */
	private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
			emptySet(), "apSsid")

	private val macAddressAdapter: JsonAdapter<MacAddress> =
			moshi.adapter<MacAddress>(MacAddress::class.java, emptySet(), "serverMac")

	private val byteArrayAdapter: JsonAdapter<ByteArray> =
			moshi.adapter<ByteArray>(ByteArray::class.java, emptySet(), "rpRegistKey")

	/**
	 * This adapter is looked up by the primitive int type because rpKeyType is a non-null Int.
	 */
	private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaPrimitiveType,
			emptySet(), "rpKeyType")

	override fun toJson(writer: JsonWriter, value: SerializedRegisteredHost?) {
		if (value == null) {
			// A null value is rejected rather than written as JSON null; callers that need JSON
			// null wrap this adapter with nullSafe().
			throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
		}
		writer.beginObject()
		writer.name("target")
		this.targetAdapter.toJson(writer, value.target)
		writer.name("ap_ssid")
		this.nullableStringAdapter.toJson(writer, value.apSsid)
		writer.name("ap_bssid")
		this.nullableStringAdapter.toJson(writer, value.apBssid)
		writer.name("ap_key")
		this.nullableStringAdapter.toJson(writer, value.apKey)
		writer.name("ap_name")
		this.nullableStringAdapter.toJson(writer, value.apName)
		writer.name("server_mac")
		this.macAddressAdapter.toJson(writer, value.serverMac)
		writer.name("server_nickname")
		this.nullableStringAdapter.toJson(writer, value.serverNickname)
		writer.name("rp_regist_key")
		this.byteArrayAdapter.toJson(writer, value.rpRegistKey)
		writer.name("rp_key_type")
		this.intAdapter.toJson(writer, value.rpKeyType)
		writer.name("rp_key")
		this.byteArrayAdapter.toJson(writer, value.rpKey)
		writer.endObject()
	}

	/**
	 * Every field starts as null, so after the loop a null means the key never appeared, or for a
	 * string field that it appeared as JSON null; the required fields then raise missingProperty.
	 */
	override fun fromJson(reader: JsonReader): SerializedRegisteredHost {
		var target: Target? = null
		var apSsid: String? = null
		var apBssid: String? = null
		var apKey: String? = null
		var apName: String? = null
		var serverMac: MacAddress? = null
		var serverNickname: String? = null
		var rpRegistKey: ByteArray? = null
		var rpKeyType: Int? = null
		var rpKey: ByteArray? = null
		reader.beginObject()
		while (reader.hasNext()) {
			when (reader.selectName(this.options)) {
				0 -> {
					// A JSON null for target fails here at once with unexpectedNull, which is a
					// different error from the missingProperty raised later when the key is
					// absent.
					target = this.targetAdapter.fromJson(reader) ?: throw Util.unexpectedNull("target",
							"target", reader)
				}
				1 -> {
					apSsid = this.nullableStringAdapter.fromJson(reader)
				}
				2 -> {
					apBssid = this.nullableStringAdapter.fromJson(reader)
				}
				3 -> {
					apKey = this.nullableStringAdapter.fromJson(reader)
				}
				4 -> {
					apName = this.nullableStringAdapter.fromJson(reader)
				}
				5 -> {
					serverMac = this.macAddressAdapter.fromJson(reader) ?: throw Util.unexpectedNull("serverMac", "server_mac", reader)
				}
				6 -> {
					serverNickname = this.nullableStringAdapter.fromJson(reader)
				}
				7 -> {
					rpRegistKey = this.byteArrayAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rpRegistKey", "rp_regist_key", reader)
				}
				8 -> {
					rpKeyType = this.intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rpKeyType", "rp_key_type", reader)
				}
				9 -> {
					rpKey = this.byteArrayAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rpKey", "rp_key", reader)
				}
				-1 -> {
					// Unknown name, skip it.
					reader.skipName()
					// skipName consumes the unmatched key first, so that skipValue then drops its
					// whole value, whether that is a scalar, an array or an object.
					reader.skipValue()
				}
			}
		}
		reader.endObject()
		// Named arguments are evaluated in the order written. For example, an object holding only
		// "target" gets through the loop but throws missingProperty for serverMac, because that is
		// the first required field checked after target.
		return SerializedRegisteredHost(
				target = target ?: throw Util.missingProperty("target", "target", reader),
				apSsid = apSsid,
				apBssid = apBssid,
				apKey = apKey,
				apName = apName,
				serverMac = serverMac ?: throw Util.missingProperty("serverMac", "server_mac", reader),
				serverNickname = serverNickname,
				rpRegistKey = rpRegistKey ?: throw Util.missingProperty("rpRegistKey", "rp_regist_key", reader),
				rpKeyType = rpKeyType ?: throw Util.missingProperty("rpKeyType", "rp_key_type", reader),
				rpKey = rpKey ?: throw Util.missingProperty("rpKey", "rp_key", reader)
		)
	}

	/**
	 * A capacity of 46 fits the result "GeneratedJsonAdapter(SerializedRegisteredHost)" exactly.
	 */
	override fun toString(): String = buildString(46) {
		append("GeneratedJsonAdapter(").append("SerializedRegisteredHost").append(')')
	}
}
