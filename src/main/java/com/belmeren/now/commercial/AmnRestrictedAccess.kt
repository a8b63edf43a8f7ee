/*
 * Orders the steps for finishing restricted access: a failure in the pending or cancel step ends
 * the routine early, and only a 401 status triggers logout.
 */
package com.belmeren.now.commercial

import java.io.IOException

/**
 * Runs [pending]; unless [leased], then runs [cancelLease] and [logout].
 * A 401 failure also logs out; I/O failures are ignored.
 */
suspend fun amnFinishRestrictedAccess(
    leased: Boolean,
    pending: suspend () -> Any?,
    cancelLease: suspend () -> Any?,
    logout: () -> Unit,
) {
    try {
        pending()
        if (leased) return
        cancelLease()
    } catch (e: PlayFailure) {
        if (e.status == 401) logout()
        // A failure with any status other than 401 returns without logging out.
        return
    } catch (e: IOException) {
        return
    }
    try { logout() } catch (e: PlayFailure) {
        if (e.status == 401) logout()
    } catch (e: IOException) {}
}
