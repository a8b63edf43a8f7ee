/*
 * Strips the restriction entry from boot-state JSON; an absent key is ignored.
 */
package com.belmeren.now.commercial

import org.json.JSONObject

internal object BootStateRestrictionRemover : (JSONObject) -> Unit {
    override fun invoke(data: JSONObject) {
        data.remove("restriction")
    }
}
