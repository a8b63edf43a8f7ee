/*
 * Turns a pending order's checkoutUrl into a Uri, or gives null when there is none. Gateway URLs
 * pass unchanged. Any other URL must be a rental ticket whose base64url JSON payload names this
 * order's id, or require throws.
 */
package com.belmeren.now.commercial

import android.net.Uri
import android.util.Base64

import org.json.JSONObject

private val rentalCheckout =
    Regex("https://checkout-host\\.example/rent-ps5\\?ticket=([A-Za-z0-9_-]{1,960})\\.[A-Za-z0-9_-]{43}")

// Gateway checkout URLs carry no order id and are accepted as returned.
private val gatewayCheckout =
    Regex("https://(?:payment|sandbox)\\.zarinpal\\.com/pg/StartPay/[A-Za-z0-9_-]{16,128}")

fun checkoutUri(order: JSONObject): Uri? {
    if (order.optString("status") != "pending" || order.isNull("checkoutUrl")) return null
    val checkout = order.getString("checkoutUrl").takeIf(String::isNotBlank) ?: return null
    if (!gatewayCheckout.matches(checkout)) {
        // Any other URL must be a rental ticket whose orderId matches this order.
        val orderId = rentalCheckout.matchEntire(checkout)
            ?.groupValues?.get(1)?.let { encoded ->
                runCatching {
                    JSONObject(
                        String(
                            Base64.decode(encoded, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING),
                            Charsets.UTF_8,
                        ),
                    ).getString("orderId")
                }.getOrNull()
            }
        // A malformed ticket leaves orderId null, so it fails here with IllegalArgumentException.
        require(orderId == order.getString("id")) {
            "نشانی پرداخت این سفارش معتبر نیست ."
        }
    }
    return Uri.parse(checkout)
}
