/*
 * Adapts the store's read into a no-argument function returning its JSON.
 */
package com.belmeren.now.commercial

import org.json.JSONObject

internal class PlayStoreReader(private val store: PlayStore) : () -> JSONObject {
    override fun invoke(): JSONObject = store.read()
}
