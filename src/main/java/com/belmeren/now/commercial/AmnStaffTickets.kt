/*
 * Routes staff-side support actions, each named by a string, to requests under
 * admin/support/tickets on the PlayApi, checking arguments with require so bad input throws before
 * any request goes out. Reads and simple edits call api.request directly and use PUT for updates.
 * Replies go through AmnSupportFiles.submit, which gets the api, the target path and the text
 * fields. Pick, remove and clear act on the files object and return its json() view. Unknown
 * action names throw through error.
 */
package com.belmeren.now.commercial

import java.net.URLEncoder
import java.util.UUID
import org.json.JSONObject

internal class AmnStaffTickets(private val api: PlayApi, private val files: AmnSupportFiles) {
    private val base = "admin/support/tickets"
    private val statuses = setOf("pending", "answered", "closed")

    /**
     * Reads a long field and rejects zero or negative ids; a missing field makes getLong throw.
     */
    private fun JSONObject.id(name: String) = getLong(name).also { require(it > 0) }
    /**
     * Builds the per-ticket path from the "id" field, e.g. id 42 gives admin/support/tickets/42.
     */
    private fun JSONObject.ticket() = "$base/${id("id")}"

    suspend fun execute(action: String, args: JSONObject): Any = when (action) {
        "amn-staff-ticket-list" -> {
            val offset = args.optInt("offset", 0)
            val query = args.optString("q").trim()
            val status = args.optString("status")
            // Offset must be non-negative, the trimmed query at most 200 characters, and status
            // either empty (no filter) or one of the known states.
            require(offset >= 0 && query.length <= 200 && (status.isEmpty() || status in statuses))
            val path = buildString {
                append("$base?limit=15&offset=$offset")
                if (status.isNotEmpty()) append("&status=").append(status)
                // Example: offset 30, status closed, q "a b" yields
                // admin/support/tickets?limit=15&offset=30&status=closed&q=a+b, since URLEncoder
                // encodes spaces as plus.
                if (query.isNotEmpty()) append("&q=").append(URLEncoder.encode(query, "UTF-8"))
            }
            api.request(path)
        }
        "amn-staff-ticket-unread" -> api.request("$base/unread")
        "amn-staff-ticket-profile" -> api.request("$base/profile")
        "amn-staff-ticket-settings" -> api.request("$base/settings")
        "amn-staff-ticket-detail" -> api.request(args.ticket())
        "amn-staff-ticket-read" -> api.request("${args.ticket()}/read", JSONObject().put("lastReplyId", args.id("lastReplyId")))
        "amn-staff-ticket-update-profile" -> {
            val name = args.getString("lastName").trim()
            val gender = args.getString("gender")
            require(name.isNotEmpty() && name.length <= 120 && gender in setOf("male", "female"))
            api.request("$base/profile", JSONObject().put("lastName", name).put("gender", gender), method = "PUT")
        }
        "amn-staff-ticket-update-settings" -> {
            val hours = args.getLong("hours")
            // Hours is read as a Long so that values past Int.MAX_VALUE can be rejected here
            // rather than wrapping.
            require(hours in 1..Int.MAX_VALUE)
            api.request(
                "$base/settings",
                JSONObject().put("enabled", args.getBoolean("enabled")).put("hours", hours),
                method = "PUT",
            )
        }
        "amn-staff-ticket-reply" -> {
            val body = args.getString("body").trim()
            require(body.length <= 12_000)
            // Parsing then re-serializing makes malformed ids throw and sends the canonical UUID
            // text.
            val requestId = UUID.fromString(args.getString("requestId")).toString()
            files.submit(
                api,
                "${args.ticket()}/replies",
                JSONObject().put("body", body).put("requestId", requestId),
            )
        }
        "amn-staff-ticket-status" -> {
            val status = args.getString("status")
            require(status in statuses)
            api.request("${args.ticket()}/status", JSONObject().put("status", status), method = "PUT")
        }
        "amn-staff-ticket-pick" -> files.pick()
        "amn-staff-ticket-remove" -> { files.remove(args.getString("id")); files.json() }
        "amn-staff-ticket-clear" -> { files.clear(); files.json() }
        "amn-staff-ticket-file", "amn-staff-ticket-save" -> {
            // The final flag is true only for the save action; name is required here because
            // getString throws when it is absent.
            files.open(api, "${args.ticket()}/attachments/${args.id("fileId")}", args.getString("name"), action.endsWith("save"))
            JSONObject()
        }
        else -> error("درخواست پشتیبانی معتبر نیست .")
    }
}
