/*
 * Suspends until amnRentalPermission finishes, adding no logic of its own.
 */
package com.belmeren.now.commercial

internal suspend fun PlayActivity.dispatchRentalPermission() {
    amnRentalPermission()
}
