/*
 * Stores a purchase id under the given key in boot state, then decides whether the pending
 * purchase request survives.
 */
package com.belmeren.now.commercial

import android.net.Uri

import org.json.JSONObject

internal class PurchaseRecorder(
    private val keyForOrder: String,
    private val id: String,
    private val link: Uri?,
    private val out: JSONObject,
) : (JSONObject) -> Unit {
    override fun invoke(data: JSONObject) {
        data.put(keyForOrder, id)
        // The request is kept only for the order key, with no link, while the result status is
        // still pending.
        if (keyForOrder != "order" || link != null || out.optString("status") != "pending") {
            data.remove("purchaseRequest")
        }
    }
}
