/*
 * Works as a boot-state edit block; put replaces any existing lease with the given credential
 * object, then the rental request is cleared.
 */
package com.belmeren.now.commercial

import org.json.JSONObject

/** Keeps the rental credential as the lease and drops the pending rental request. */
internal class KeepRentalCredential(private val credential: JSONObject) : (JSONObject) -> Unit {
    override fun invoke(data: JSONObject) {
        data.put("lease", credential)
        data.remove("rentalRequest")
    }
}
