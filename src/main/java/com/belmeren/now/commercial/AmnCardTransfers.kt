/*
 * Maps a card-transfer action name to an API call and returns its result. The staff prefix picks
 * the admin base over the wallet one. List actions page by offset, and every other action first
 * checks the id, then matches its exact name.
 */
package com.belmeren.now.commercial

import java.util.UUID

import org.json.JSONObject

// Card-to-card transfers: customers view their transfers and submit receipts;
// staff list submitted transfers and approve or reject them.
internal class AmnCardTransfers(
    private val api: PlayApi,
    private val files: AmnSupportFiles,
) {
    suspend fun execute(action: String, args: JSONObject?): Any? {
        val staff = action.startsWith("amn-staff-transfer-")
        val base = if (staff) "admin/card-transfers" else "wallet/card-transfers"
        // The customer list goes to the orders endpoint filtered by card-transfer payment, not to
        // the transfer base.
        if (action.endsWith("-list")) {
            // Pages hold 25 rows, so offset 50 asks for the third page; a negative offset fails.
            val offset = args!!.optInt("offset", 0).also { require(it >= 0) }
            return api.request(
                if (staff) "$base?status=submitted&limit=25&offset=$offset"
                else "wallet/orders?paymentMethod=card_transfer&limit=25&offset=$offset"
            )
        }
        val id = args!!.getString("id").also {
            // Only the canonical lowercase form survives the round trip, so uppercase or malformed
            // ids fail.
            require(UUID.fromString(it).toString() == it)
        }
        val path = "$base/$id"
        return when (action) {
            "amn-transfer-file", "amn-staff-transfer-file" -> {
                // Filename is the caller's argument, never a server-suggested value.
                files.open(api, "$path/receipt", args.getString("name"), false)
                JSONObject()
            }
            "amn-transfer-submit" -> {
                val note = args.optString("note").trim()
                require(note.length <= 2_000) { "توضیح فیش طولانی است ." }
                files.amnSubmitReceipt(api, "$path/receipt", note)
            }
            "amn-transfer-detail", "amn-staff-transfer-detail" -> api.request(path)
            "amn-staff-transfer-approve" -> api.request("$path/approve", JSONObject())
            "amn-staff-transfer-reject" -> {
                val reason = args.getString("reason").trim()
                // Unlike the optional receipt note, a rejection reason must be non-empty after
                // trimming.
                require(reason.isNotEmpty() && reason.length <= 2_000) {
                    "دلیل رد فیش را وارد کنید ."
                }
                api.request("$path/reject", JSONObject().put("reason", reason))
            }
            else -> error("درخواست کارت به کارت معتبر نیست .")
        }
    }
}
