/*
 * The shop's account and session work for PlayActivity and the stream screen, on one PlayApi and
 * its PlayStore. A prepared PlayTransport opens the stream screen as
 * Intent(context, StreamActivity::class.java) with the extras "connect_info" = transport.info,
 * "console_name" = transport.consoleName and "play_transport" = transport.id.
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

    /**
     * Attaches hours to a running rental ("attach") or makes another change of its extension; each
     * call carries a fresh requestId.
     */
    suspend fun changeExtension(action: String, body: JSONObject): JSONObject {
        require(action.matches(Regex("[a-z-]{1,32}")))
        return api.request("rentals/extensions/$action", body.put("requestId", uuid()))
    }
}
