/*
 * Adapts the store's logout into a plain no-argument callback.
 */
package com.belmeren.now.commercial

internal class RestrictedLogout(private val store: PlayStore) : () -> Unit {
    override fun invoke() { store.logout() }
}
