/*
 * Assigns a start request id only once; an existing startRequest, whatever its value, is left
 * unchanged.
 */
package com.belmeren.now.commercial

import org.json.JSONObject

internal class StartRequestIdAssigner(private val controller: PlayController) : (JSONObject) -> Unit {
    override fun invoke(data: JSONObject) {
        if (!data.has("startRequest")) data.put("startRequest", controller.uuid())
    }
}
