/*
 * Applies a store login with the given token to boot state via amnStoreLogin.
 */
package com.belmeren.now.commercial

import org.json.JSONObject

internal class SignInStoreLogin(private val token: String) : (JSONObject) -> Unit {
    override fun invoke(data: JSONObject) { data.amnStoreLogin(token) }
}
