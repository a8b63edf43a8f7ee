/*
 * Sets ending on the stored lease only when its id equals the given lease's id; a missing stored
 * lease leaves data untouched.
 */
package com.belmeren.now.commercial

import org.json.JSONObject

internal class FinishLeaseEnder(private val lease: JSONObject) : (JSONObject) -> Unit {
    override fun invoke(data: JSONObject) {
        data.optJSONObject("lease")
            ?.takeIf { it.optString("id") == lease.optString("id") }
            ?.put("ending", true)
    }
}
