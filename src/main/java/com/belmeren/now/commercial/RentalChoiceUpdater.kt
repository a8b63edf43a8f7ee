/*
 * Keeps a rental request matching the given choice; a matching request keeps its id, and otherwise
 * a new one is built from a fresh uuid.
 */
package com.belmeren.now.commercial

import org.json.JSONObject

internal class RentalChoiceUpdater(
    private val choice: String,
    private val controller: PlayController,
) : (JSONObject) -> Unit {
    override fun invoke(data: JSONObject) {
        if (data.optJSONObject("rentalRequest")?.optString("choice") != choice) {
            data.put("rentalRequest", controller.one("id", controller.uuid()).put("choice", choice))
        }
    }
}
