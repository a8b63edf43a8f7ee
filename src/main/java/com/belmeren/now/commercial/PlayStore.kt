/*
 * The shop's one JSON state (sign-in token, account id, leases, pending requests), kept as a
 * string in private preferences. Every instance shares one lock, so an edit reads, changes and
 * saves the state without another edit in between. The device id is kept beside the state, so
 * logout leaves it.
 */
package com.belmeren.now.commercial

import android.content.Context
import java.util.UUID
import org.json.JSONObject

class PlayStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("play_store", Context.MODE_PRIVATE)

    fun read(): JSONObject = synchronized(lock) { JSONObject(prefs.getString("state", null) ?: "{}") }

    fun edit(block: (JSONObject) -> Unit): JSONObject = synchronized(lock) {
        val state = read()
        block(state)
        check(prefs.edit().putString("state", state.toString()).commit())
        state
    }

    fun device(): String = synchronized(lock) {
        prefs.getString("device", null) ?: UUID.randomUUID().toString().also {
            check(prefs.edit().putString("device", it).commit())
        }
    }

    fun logout() {
        edit { state -> amnSignedInFields.forEach { state.remove(it) } }
    }

    /**
     * The block runs under the store lock, so a logout or another sign-in waits until it is done.
     */
    fun whileSignedIn(token: String, block: () -> Unit) = synchronized(lock) {
        if (token.isNotBlank() && read().optString("token") == token) block()
    }

    companion object {
        private val lock = Any()
    }
}

/**
 * Fields that belong to one sign-in. The admin control lease and a stored rental stop stay, since
 * they are ended with their own lease token.
 */
private val amnSignedInFields = listOf(
    "token", "amnSupportUserId", "amnSupportToken", "amnRentalToken", "amnGooglePending", "restriction",
    "lease", "order", "purchaseRequest", "rentalRequest", "startRequest",
)

/** A new sign-in replaces every field of the last one. */
fun JSONObject.amnStoreLogin(token: String) {
    amnSignedInFields.forEach { remove(it) }
    put("token", token)
}
