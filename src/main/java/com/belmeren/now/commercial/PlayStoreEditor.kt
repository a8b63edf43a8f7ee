/*
 * Adapts the store's edit into a function that takes a mutation block and returns edit's JSON
 * result.
 */
package com.belmeren.now.commercial

import org.json.JSONObject

internal class PlayStoreEditor(private val store: PlayStore) : ((JSONObject) -> Unit) -> JSONObject {
    override fun invoke(block: (JSONObject) -> Unit): JSONObject = store.edit(block)
}
