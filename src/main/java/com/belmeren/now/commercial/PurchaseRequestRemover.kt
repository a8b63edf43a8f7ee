/*
 * Deletes the pending purchase request from boot state; an absent key is ignored.
 */
package com.belmeren.now.commercial

import org.json.JSONObject

internal object PurchaseRequestRemover : (JSONObject) -> Unit {
    override fun invoke(data: JSONObject) {
        data.remove("purchaseRequest")
    }
}
