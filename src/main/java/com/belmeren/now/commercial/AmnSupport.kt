/*
 * Routes customer-side support actions to support/tickets on the PlayApi, validating inputs with
 * require before each request. Creating a ticket and replying share body and requestId handling
 * and both go through AmnSupportFiles.submit; create also adds a subject and posts to the
 * collection path. Attachment staging uses the same files object as the staff side.
 */
package com.belmeren.now.commercial

import java.util.UUID
import org.json.JSONObject

internal class AmnSupport(private val api: PlayApi, private val files: AmnSupportFiles) {
    /**
     * Same positive-id rule as the staff handler; missing fields throw from getLong.
     */
    private fun JSONObject.id(name: String) = getLong(name).also { require(it > 0) }

    suspend fun execute(action: String, args: JSONObject): Any = when (action) {
        "support-list" -> {
            val offset = args.optInt("offset", 0)
            require(offset >= 0)
            // Pages are 25 items, with no status or text filter on this side.
            api.request("support/tickets?limit=25&offset=$offset")
        }
        "support-unread" -> api.request("support/tickets/unread")
        "support-detail" -> api.request("support/tickets/${args.id("id")}")
        "support-read" -> api.request(
            "support/tickets/${args.id("id")}/read",
            JSONObject().put("lastReplyId", args.id("lastReplyId")),
        )
        "support-faq" -> api.request("support/faq")
        "support-create", "support-reply" -> {
            val body = args.getString("body").trim()
            require(body.length <= 12_000)
            val fields = JSONObject().put("body", body)
                .put("requestId", UUID.fromString(args.getString("requestId")).toString())
            // A subject of 1 to 200 characters after trimming is required only when creating.
            if (action == "support-create") {
                val subject = args.getString("subject").trim()
                require(subject.isNotEmpty() && subject.length <= 200)
                fields.put("subject", subject)
            }
            // Create needs no id; a reply targets a positive ticket id, e.g. 7 gives
            // support/tickets/7/replies.
            val path = if (action == "support-create") "support/tickets" else "support/tickets/${args.id("id")}/replies"
            files.submit(api, path, fields)
        }
        "support-status" -> {
            val status = args.getString("status")
            // Customers may only set closed or pending, a subset of the staff states.
            require(status in setOf("closed", "pending"))
            api.request("support/tickets/${args.id("id")}/status", JSONObject().put("status", status), method = "PUT")
        }
        "support-pick" -> files.pick()
        "support-remove" -> { files.remove(args.getString("id")); files.json() }
        "support-clear" -> { files.clear(); files.json() }
        "support-file", "support-save" -> {
            // Here optString lets the name be omitted without throwing, and the last flag is true
            // only for support-save.
            files.open(
                api,
                "support/tickets/${args.id("id")}/attachments/${args.id("fileId")}",
                args.optString("name"),
                action == "support-save",
            )
            JSONObject()
        }
        else -> error("درخواست پشتیبانی معتبر نیست .")
    }
}
