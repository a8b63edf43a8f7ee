/*
 * Deletes the pending start request from boot state; an absent key is ignored.
 */
package com.belmeren.now.commercial

import org.json.JSONObject

internal object StartRequestRemover : (JSONObject) -> Unit {
    override fun invoke(data: JSONObject) {
        data.remove("startRequest")
    }
}
