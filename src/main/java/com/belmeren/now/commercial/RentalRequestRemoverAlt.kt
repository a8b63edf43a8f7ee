/*
 * Deletes the pending rental request from boot state; an absent key is ignored.
 */
package com.belmeren.now.commercial

import org.json.JSONObject

internal object RentalRequestRemoverAlt : (JSONObject) -> Unit {
    override fun invoke(data: JSONObject) {
        data.remove("rentalRequest")
    }
}
