/*
 * Keeps a purchase request matching the given choice; a matching request keeps its id, and
 * otherwise it is replaced with one built from a fresh uuid and the choice.
 */
package com.belmeren.now.commercial

import org.json.JSONObject

internal class PurchaseChoiceUpdater(
    private val choice: String,
    private val controller: PlayController,
) : (JSONObject) -> Unit {
    override fun invoke(data: JSONObject) {
        if (data.optJSONObject("purchaseRequest")?.optString("choice") != choice) {
            data.put("purchaseRequest", controller.one("id", controller.uuid()).put("choice", choice))
        }
    }
}
