/*
 * Describes one support attachment backed by a local file and turns it into a JSON object.
 */
package com.belmeren.now.commercial

import org.json.JSONObject
import java.io.File

internal data class AmnSupportFile(
    val id: String,
    val name: String,
    val type: String,
    val file: File,
    val thumbnail: ByteArray?,
) {
    fun json() = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("type", type)
        .put("size", file.length())
        .put("preview", if (thumbnail == null) "" else "support-preview/$id.jpg")
}
