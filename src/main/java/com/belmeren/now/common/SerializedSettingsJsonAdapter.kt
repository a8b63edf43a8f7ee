/*
 * Converts SerializedSettings to and from a JSON object holding two arrays, handing each element
 * to list adapters that Moshi builds for SerializedRegisteredHost and SerializedManualHost. In
 * fromJson both keys are required, key order does not matter, and unknown keys are skipped.
 */
package com.belmeren.now.common

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class SerializedSettingsJsonAdapter(moshi: Moshi) : JsonAdapter<SerializedSettings>() {
	/**
	 * Indices 0 and 1 here must match the branches of the when in fromJson.
	 */
	private val options: JsonReader.Options = JsonReader.Options.of("registered_hosts", "manual_hosts")

	/**
	 * Types.newParameterizedType carries the element type so that Moshi can build a list adapter
	 * that decodes each element with the element type's own adapter.
	 */
	private val listOfSerializedRegisteredHostAdapter: JsonAdapter<List<SerializedRegisteredHost>> =
			moshi.adapter<List<SerializedRegisteredHost>>(Types.newParameterizedType(List::class.java, SerializedRegisteredHost::class.java),
					emptySet(), "registeredHosts")

	private val listOfSerializedManualHostAdapter: JsonAdapter<List<SerializedManualHost>> =
			moshi.adapter<List<SerializedManualHost>>(Types.newParameterizedType(List::class.java, SerializedManualHost::class.java),
					emptySet(), "manualHosts")

	override fun toJson(writer: JsonWriter, value: SerializedSettings?) {
		if (value == null) {
			throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
		}
		writer.beginObject()
		writer.name("registered_hosts")
		// Registered hosts are written before manual hosts, but fromJson does not depend on that
		// order.
		this.listOfSerializedRegisteredHostAdapter.toJson(writer, value.registeredHosts)
		writer.name("manual_hosts")
		this.listOfSerializedManualHostAdapter.toJson(writer, value.manualHosts)
		writer.endObject()
	}

	override fun fromJson(reader: JsonReader): SerializedSettings {
		var registeredHosts: List<SerializedRegisteredHost>? = null
		var manualHosts: List<SerializedManualHost>? = null
		reader.beginObject()
		while (reader.hasNext()) {
			when (reader.selectName(this.options)) {
				0 -> {
					// A JSON null array fails here with unexpectedNull, while an empty array is
					// accepted and gives an empty list.
					registeredHosts = this.listOfSerializedRegisteredHostAdapter.fromJson(reader)
							?: throw Util.unexpectedNull("registeredHosts", "registered_hosts", reader)
				}
				1 -> {
					manualHosts = this.listOfSerializedManualHostAdapter.fromJson(reader)
							?: throw Util.unexpectedNull("manualHosts", "manual_hosts", reader)
				}
				-1 -> {
					// Unknown name, skip it.
					reader.skipName()
					reader.skipValue()
				}
			}
		}
		reader.endObject()
		// For example, {"registered_hosts": []} on its own passes the loop but fails here with
		// missingProperty for manualHosts.
		return SerializedSettings(
				registeredHosts = registeredHosts ?: throw Util.missingProperty("registeredHosts", "registered_hosts", reader),
				manualHosts = manualHosts ?: throw Util.missingProperty("manualHosts", "manual_hosts", reader)
		)
	}

	/**
	 * A capacity of 40 fits the result "GeneratedJsonAdapter(SerializedSettings)" exactly.
	 */
	override fun toString(): String = buildString(40) {
		append("GeneratedJsonAdapter(").append("SerializedSettings").append(')')
	}
}
