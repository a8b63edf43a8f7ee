/*
 * Sets the given support user id on boot state and deletes both the support and rental tokens.
 */
package com.belmeren.now.commercial

import org.json.JSONObject

internal class BootStateSupportUser(private val owner: Long) : (JSONObject) -> Unit {
    override fun invoke(data: JSONObject) {
        data.put("amnSupportUserId", owner)
        data.remove("amnSupportToken")
        data.remove("amnRentalToken")
    }
}
