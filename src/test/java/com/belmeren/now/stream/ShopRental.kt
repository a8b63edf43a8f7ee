/*
 * The rental is assembled in a fixed order: the shop's port base is set to the console's port, a
 * funded account signs in and its login is saved in the API's store, the start request runs, and
 * the lease is saved under "lease" before the transport is prepared from that same reply.
 */
package com.belmeren.now.stream

import com.belmeren.now.commercial.PlayApi
import com.belmeren.now.commercial.PlayTransport
import com.belmeren.now.commercial.amnStoreLogin
import com.belmeren.now.stubs.PlayServer
import com.belmeren.now.stubs.StandInConsole
import com.belmeren.now.stubs.shop
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/** Signs an account in on [play], rents one hour of the console at [console] and prepares its transport as the shop does. */
internal fun startRental(play: PlayServer, console: StandInConsole): PlayTransport {
    val app = RuntimeEnvironment.getApplication()
    play.shop.consolePortBase = console.port
    // 3 * 3,600 gives 10,800 seconds of balance, three times the one hour requested below.
    val account = play.account("09120000001").apply { balanceSeconds = 3 * 3_600L }
    val api = PlayApi(app)
    api.store.edit { it.amnStoreLogin(play.signIn(account)) }
    return runBlocking {
        val reply = api.request("rentals/start", JSONObject().put("requestId", "r1").put("hours", 1))
        // The lease joins the session id from the reply's session object with the reply's
        // leaseToken, so the stored lease and the prepared transport come from one reply.
        val lease = JSONObject().put("id", reply.getJSONObject("session").getString("id"))
            .put("mode", "rental").put("token", reply.getString("leaseToken"))
        api.store.edit { it.put("lease", lease) }
        PlayTransport.prepare(app, api, lease, reply)
    }
}
