/*
 * A six-byte hardware address read from "aa:bb:cc:dd:ee:ff" (or '-' separated) text. Two values
 * are equal when their bytes are, whatever the case of the text they came from.
 */
package com.belmeren.now.common

import androidx.room.TypeConverter

data class MacAddress(val value: Long) {
    constructor(text: String) : this(parse(text))

    override fun toString(): String =
        (5 downTo 0).joinToString(":") { "%02x".format((value shr (it * 8)) and 0xff) }

    companion object {
        private val PATTERN = Regex("[0-9a-fA-F]{2}([:-][0-9a-fA-F]{2}){5}")

        private fun parse(text: String): Long {
            require(PATTERN.matches(text)) { "Invalid MAC address" }
            return text.split(':', '-').fold(0L) { acc, part -> (acc shl 8) or part.toLong(16) }
        }
    }
}

/**
 * Room column conversions for the types the entities hold.
 */
class MacAddressConverters {
    @TypeConverter
    fun fromMacAddress(mac: MacAddress?): String? = mac?.toString()

    @TypeConverter
    fun toMacAddress(value: String?): MacAddress? = value?.let(::MacAddress)
}
