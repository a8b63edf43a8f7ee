/*
 * Clears both the order and the pending purchase request from boot state.
 */
package com.belmeren.now.commercial

import org.json.JSONObject

internal object BootStateOrderRemover : (JSONObject) -> Unit {
    override fun invoke(data: JSONObject) {
        data.remove("order")
        data.remove("purchaseRequest")
    }
}
