/*
 * Holds the patterns that gate USDT values: UUID-shaped invoice ids, QR paths that embed one, Tron
 * base58 addresses, and amounts with up to 20 integer and 6 fractional digits.
 */
package com.belmeren.now.commercial

internal val amnInvoiceId = Regex(
    "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}",
)

private val amnInvoiceQr = Regex("amn-usdt-qr/(${amnInvoiceId.pattern})\\.svg")

private val amnTronAddress = Regex("T[1-9A-HJ-NP-Za-km-z]{33}")

/**
 * For example, 12.5 matches, while 12. and 1e3 do not.
 */
private val amnUsdtAmount = Regex("[0-9]{1,20}(?:\\.[0-9]{1,6})?")

fun amnCopyableUsdtValue(field: String, value: String) = when (field) {
    "address" -> amnTronAddress.matches(value)

    "amountUsdt" -> amnUsdtAmount.matches(value)

    else -> false
}

/** Extracts the invoice id from a USDT invoice QR path, or null if the path doesn't match. */
fun amnInvoiceQrId(path: String): String? =
    amnInvoiceQr.matchEntire(path)?.groupValues?.get(1)
