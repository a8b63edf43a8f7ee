/*
 * The shop's account and session work for PlayActivity and the stream screen, on one PlayApi and
 * its PlayStore; the flows themselves are in PlayFlows.
 */
package com.belmeren.now.commercial

import android.content.Context
import java.util.UUID
import org.json.JSONObject

class PlayController(context: Context) {
    val api = PlayApi(context)

    fun one(key: String, value: Any?): JSONObject = JSONObject().put(key, value)

    fun uuid(): String = UUID.randomUUID().toString()

    /**
     * Sends what an earlier run left unsent: the stored rental stop, and a lease marked ending.
     */
    suspend fun finishPending() {
        api.flushRentalStop()
        api.store.read().optJSONObject("lease")?.takeIf { it.optBoolean("ending") }?.let { api.finishLease(it) }
    }

    /** Sends a rental extension change ("attach" adds hours to the running rental) with a fresh requestId. */
    suspend fun changeExtension(action: String, body: JSONObject): JSONObject =
        api.request("rentals/extensions/$action", body.put("requestId", uuid()))
}
