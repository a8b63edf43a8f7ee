/*
 * Serves the USDT wallet actions: it lists orders, fetches invoice details, copies checked values
 * to the clipboard and downloads an invoice QR image. Invoice ids are checked against amnInvoiceId
 * before they go into request paths, and execute dispatches on the action string.
 */
package com.belmeren.now.commercial

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import java.io.ByteArrayOutputStream

import org.json.JSONObject

/** Adapter for the USDT wallet paths. */
class AmnUsdt(private val api: PlayApi, private val context: Context) {
    fun amnQrBytes(id: String): ByteArray? {
        require(amnInvoiceId.matches(id))
        return api.amnAuthenticatedConnection("wallet/crypto-invoices/$id/qr").run {
            try {
                // Anything other than a 200 reply with an SVG content type gives null. Parameters
                // after ';' in the content type are ignored.
                if (responseCode != 200 || contentType?.substringBefore(';') != "image/svg+xml") return null
                inputStream.use { input ->
                    val out = ByteArrayOutputStream()
                    val buffer = ByteArray(4_096)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        // Caps the image at 128 KiB (131,072 bytes). A larger body returns null
                        // instead of a partial image.
                        if (out.size() + count > 128 * 1_024) return null
                        out.write(buffer, 0, count)
                    }
                    out.toByteArray()
                }
            } finally {
                // Runs on every path, including the early null returns.
                disconnect()
            }
        }
    }

    /**
     * Unknown actions and failed checks throw IllegalArgumentException. A missing id, field or
     * value throws JSONException from getString.
     */
    suspend fun execute(action: String, input: JSONObject): Any = when (action) {
        "amn-usdt-list" -> {
            // Pages hold 25 orders. A negative offset fails require.
            val offset = input.optInt("offset", 0); require(offset >= 0)
            api.request("wallet/orders?paymentMethod=crypto_usdt&limit=25&offset=$offset")
        }

        "amn-usdt-detail" -> {
            val orderId = input.getString("id"); require(amnInvoiceId.matches(orderId))
            api.request("wallet/crypto-invoices/$orderId")
        }

        "amn-usdt-copy" -> {
            val field = input.getString("field"); val value = input.getString("value")
            // Only a Tron address or a decimal USDT amount can reach the clipboard.
            require(amnCopyableUsdtValue(field, value))
            context.getSystemService(ClipboardManager::class.java).setPrimaryClip(
                ClipData.newPlainText("USDT / TRC20", value),
            )
            JSONObject()
        }

        else -> throw IllegalArgumentException()
    }
}
