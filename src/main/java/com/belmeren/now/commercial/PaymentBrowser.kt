/*
 * Builds an Auth Tab intent for checkout and recognises the https return address the tab redirects
 * to.
 */
package com.belmeren.now.commercial

import android.content.Intent
import android.net.Uri
import android.os.Bundle

const val PAYMENT_RETURN_HOST = "pay-return.example"

const val PAYMENT_RETURN_PATH = "/open/payment"

fun isVerifiedPaymentTarget(uri: Uri?) = uri?.run {
    // All three parts must match exactly, so an explicit port or any other scheme fails, and a
    // null uri gives false.
    scheme == "https" && encodedAuthority == PAYMENT_RETURN_HOST && path == PAYMENT_RETURN_PATH
} == true

fun paymentBrowserIntent(checkout: Uri) = Intent(Intent.ACTION_VIEW, checkout).apply {
    // A null session binder requests a Custom Tab without binding a session.
    putExtras(Bundle().apply { putBinder("android.support.customtabs.extra.SESSION", null) })
    putExtra("androidx.browser.auth.extra.LAUNCH_AUTH_TAB", true)
    putExtra("androidx.browser.auth.extra.HTTPS_REDIRECT_HOST", PAYMENT_RETURN_HOST)
    putExtra("androidx.browser.auth.extra.HTTPS_REDIRECT_PATH", PAYMENT_RETURN_PATH)
}
