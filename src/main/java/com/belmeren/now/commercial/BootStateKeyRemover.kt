/*
 * Removes the single key given at construction from the boot-state JSON.
 */
package com.belmeren.now.commercial

import org.json.JSONObject

internal class BootStateKeyRemover(private val key: String) : (JSONObject) -> Unit {
    override fun invoke(data: JSONObject) {
        data.remove(key)
    }
}
