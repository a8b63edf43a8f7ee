/*
 * Converts a SerializedManualHost to and from a JSON object, field by field, in the form of the
 * other settings adapters. toJson writes all four keys; fromJson skips unknown keys, needs "host",
 * and gives external_port_base 9295 when it is absent.
 */
package com.belmeren.now.common

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * The MacAddress text form comes from whatever adapter the given Moshi instance holds, such as
 * SettingsJsonAdapters.
 */
class SerializedManualHostJsonAdapter(moshi: Moshi) : JsonAdapter<SerializedManualHost>() {
	/**
	 * The order here fixes the indexes 0 to 3 that selectName returns in fromJson, so the two
	 * lists must change together.
	 */
	private val options: JsonReader.Options = JsonReader.Options.of("host", "server_mac",
			"external_port_base", "external_wake_port")

	private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
			emptySet(), "host")

	private val nullableMacAddressAdapter: JsonAdapter<MacAddress?> =
			moshi.adapter<MacAddress?>(MacAddress::class.java, emptySet(), "serverMac")

	private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaPrimitiveType,
			emptySet(), "externalPortBase")

	/**
	 * The boxed type lets the wake port be null, unlike the primitive int adapter used for the
	 * port base.
	 */
	private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter<Int?>(Int::class.javaObjectType,
			emptySet(), "externalWakePort")

	override fun toJson(writer: JsonWriter, value: SerializedManualHost?) {
		// A null host is refused rather than written, so callers wrap the adapter in nullSafe() to
		// allow one.
		if (value == null) {
			throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
		}
		writer.beginObject()
		writer.name("host")
		this.stringAdapter.toJson(writer, value.host)
		writer.name("server_mac")
		this.nullableMacAddressAdapter.toJson(writer, value.serverMac)
		writer.name("external_port_base")
		this.intAdapter.toJson(writer, value.externalPortBase)
		writer.name("external_wake_port")
		this.nullableIntAdapter.toJson(writer, value.externalWakePort)
		writer.endObject()
	}

	/**
	 * Every local starts as null, so after the loop an absent key can be told apart from a key
	 * that was read.
	 */
	override fun fromJson(reader: JsonReader): SerializedManualHost {
		var host: String? = null
		var serverMac: MacAddress? = null
		var externalPortBase: Int? = null
		var externalWakePort: Int? = null
		reader.beginObject()
		while (reader.hasNext()) {
			// Gives the position of the name in options, or -1 for any other name; a repeated key
			// overwrites its earlier value.
			when (reader.selectName(this.options)) {
				0 -> {
					// An explicit null host fails here, before the missing-property check below.
					host = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("host", "host", reader)
				}
				1 -> {
					serverMac = this.nullableMacAddressAdapter.fromJson(reader)
				}
				2 -> {
					// The port base may be absent but not null: {"host":"h"} gives 9295, while an
					// explicit null throws.
					externalPortBase = this.intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("externalPortBase",
							"external_port_base", reader)
				}
				3 -> {
					externalWakePort = this.nullableIntAdapter.fromJson(reader)
				}
				-1 -> {
					// Unknown name, skip it.
					reader.skipName()
					// Skips the whole value, including a nested object or array, so unknown keys
					// of any shape are passed over.
					reader.skipValue()
				}
			}
		}
		reader.endObject()
		return SerializedManualHost(
				host = host ?: throw Util.missingProperty("host", "host", reader),
				serverMac = serverMac,
				externalPortBase = externalPortBase ?: 9295,
				externalWakePort = externalWakePort,
		)
	}

	override fun toString(): String = buildString(42) {
		append("GeneratedJsonAdapter(").append("SerializedManualHost").append(')')
	}
}
