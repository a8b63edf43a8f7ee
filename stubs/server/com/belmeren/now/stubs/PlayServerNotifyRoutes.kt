/*
 * Stand-in for the play API's account and push-registration routes (the game service's server, not
 * the real one): auth/me answers the caller's account (id, restriction) with the app's
 * language rule, sessions/current answers the account's live session, and support/devices and
 * rentals/reminder-devices register (POST) and delete (DELETE) a push token, kept per account in
 * memory.
 */
package com.belmeren.now.stubs

import java.util.Collections
import java.util.WeakHashMap
import org.json.JSONObject

private val registered = Collections.synchronizedMap(WeakHashMap<PlayServer.Account, MutableMap<String, MutableSet<String>>>())

/** The push tokens this account has registered on a device route, e.g. "support/devices". */
fun PlayServer.Account.devices(route: String): Set<String> =
    synchronized(registered) { registered[this]?.get(route)?.toSet().orEmpty() }

fun PlayServer.notifyRoutes() {
    route("GET", "auth/me") { call ->
        val account = caller(call)
        val user = JSONObject(language.toString())
            .put("id", account.id)
            .put("restriction", account.restriction ?: JSONObject.NULL)
        JSONObject().put("user", user)
    }
    route("GET", "sessions/current") { call ->
        JSONObject().put("session", caller(call).session ?: JSONObject.NULL)
    }
    for (path in listOf("support/devices", "rentals/reminder-devices")) {
        route("POST", path) { call ->
            val account = caller(call)
            val token = call.body.optString("token").takeIf { it.isNotBlank() }
                ?: throw PlayServer.Refusal(400, "INVALID_REQUEST", "درخواست معتبر نیست .")
            synchronized(registered) { registered.getOrPut(account) { mutableMapOf() }.getOrPut(path) { mutableSetOf() } += token }
            JSONObject().put("registered", true)
        }
        route("DELETE", path) { call ->
            val account = caller(call)
            val token = call.body.optString("token")
            val removed = synchronized(registered) { registered[account]?.get(path)?.remove(token) == true }
            JSONObject().put("removed", removed)
        }
    }
}
