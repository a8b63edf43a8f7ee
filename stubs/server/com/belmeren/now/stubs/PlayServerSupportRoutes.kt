/*
 * Stand-in for the play API's support and payment-record routes (the game service's server, not
 * the real one): the customer's tickets (support/tickets) and the FAQ, the staff desk
 * (admin/support/tickets with its profile and settings), card-transfer receipts of the shop's
 * card_transfer orders (wallet/card-transfers, admin/card-transfers) and USDT invoices of its
 * crypto_usdt orders (wallet/crypto-invoices with a QR image, admin/crypto-invoices). Tickets take a
 * JSON body or the app's multipart form (its length checked against Content-Length). Kept in memory
 * per server (server.support); orders stay unpaid: approving a receipt gives no play time. The QR
 * image is an SVG of the payment text's QR modules, computed with zxing.
 */
package com.belmeren.now.stubs

import com.belmeren.now.stubs.PlayServer.Account
import com.belmeren.now.stubs.PlayServer.Call
import com.belmeren.now.stubs.PlayServer.Refusal
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.SecureRandom
import java.time.Instant
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/** What the support and payment-record routes of one stand-in server keep. */
class SupportState {
    class Attachment(val id: Long, val name: String, val type: String, val bytes: ByteArray) {
        fun json(): JSONObject = JSONObject().put("id", id).put("name", name).put("type", type).put("size", bytes.size)
    }

    class Ticket(val id: Long, val owner: Account, val subject: String, val requestId: String) {
        @Volatile var status = "pending"
        /** Messages in order: id, staff, body, requestId, attachments, createdAt. */
        val replies = CopyOnWriteArrayList<JSONObject>()
        val files = ConcurrentHashMap<Long, Attachment>()
        @Volatile var customerRead = 0L
        /** Each staff account's read marker. */
        val staffRead = ConcurrentHashMap<Long, Long>()
    }

    val ids = AtomicLong()
    val tickets = CopyOnWriteArrayList<Ticket>()
    val faq: JSONArray = JSONArray()
        .put(JSONObject().put("question", "زمان بازی چگونه حساب می شود ؟").put("answer", "از شروع نشست تا پایان آن ."))
    val profiles = ConcurrentHashMap<Long, JSONObject>()
    val settings = ConcurrentHashMap<Long, JSONObject>()
    /** Card-transfer state by order id: status, note, reason, submittedAt; and the receipt file. */
    val transfers = ConcurrentHashMap<String, JSONObject>()
    val receipts = ConcurrentHashMap<String, Attachment>()
    /** USDT invoices by order id, made when first read. */
    val invoices = ConcurrentHashMap<String, JSONObject>()
    /** Toman per USDT. */
    @Volatile var usdtRate = 60_000L
}

private val states = Collections.synchronizedMap(WeakHashMap<PlayServer, SupportState>())

val PlayServer.support: SupportState get() = synchronized(states) { states.getOrPut(this) { SupportState() } }

private val random = SecureRandom()

/** The form fields and files of a call: a JSON body, or multipart/form-data of the exact length sent. */
internal fun SupportState.form(call: Call): Pair<JSONObject, List<SupportState.Attachment>> {
    val type = call.header("Content-Type").orEmpty()
    if (!type.startsWith("multipart/form-data")) return call.body to emptyList()
    if (call.header("Content-Length")?.toInt() != call.raw.size) invalid()
    val boundary = "--" + type.substringAfter("boundary=")
    val text = String(call.raw, Charsets.ISO_8859_1)
    if (!text.endsWith("$boundary--\r\n")) invalid()
    val fields = JSONObject()
    val files = ArrayList<SupportState.Attachment>()
    text.removeSuffix("$boundary--\r\n").split(boundary).drop(1).forEach { part ->
        val head = part.substringBefore("\r\n\r\n").removePrefix("\r\n")
        val content = part.substringAfter("\r\n\r\n").takeIf { it.endsWith("\r\n") }?.removeSuffix("\r\n") ?: invalid()
        val disposition = String(head.lines().first { it.startsWith("Content-Disposition:") }.toByteArray(Charsets.ISO_8859_1))
        val name = Regex(" name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: invalid()
        val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
        if (filename == null) fields.put(name, String(content.toByteArray(Charsets.ISO_8859_1)))
        else files += SupportState.Attachment(
            ids.incrementAndGet(), filename,
            head.lines().first { it.startsWith("Content-Type:") }.substringAfter(':').trim(),
            content.toByteArray(Charsets.ISO_8859_1),
        )
    }
    return fields to files
}

fun PlayServer.supportRoutes() {
    val state = support

    fun lastBy(ticket: SupportState.Ticket, staff: Boolean) =
        ticket.replies.lastOrNull { it.getBoolean("staff") == staff }?.getLong("id") ?: 0L
    fun ticketJson(ticket: SupportState.Ticket, staffId: Long?, detail: Boolean): JSONObject {
        val unread = if (staffId == null) lastBy(ticket, true) > ticket.customerRead
        else lastBy(ticket, false) > (ticket.staffRead[staffId] ?: 0L)
        val json = JSONObject().put("id", ticket.id).put("subject", ticket.subject).put("status", ticket.status)
            .put("lastReplyId", ticket.replies.last().getLong("id")).put("unread", unread)
            .put("updatedAt", ticket.replies.last().getString("createdAt"))
        if (staffId != null) json.put("userId", ticket.owner.id).put("phone", ticket.owner.phone)
        return if (detail) json.put("replies", JSONArray(ticket.replies)) else json
    }
    /** Adds a message unless one with the same requestId is there already. */
    fun addReply(ticket: SupportState.Ticket, staff: Boolean, fields: JSONObject, files: List<SupportState.Attachment>) {
        val requestId = fields.getString("requestId")
        if (ticket.replies.any { it.getString("requestId") == requestId }) return
        val body = fields.optString("body").trim()
        if (body.length > 12_000 || (body.isEmpty() && files.isEmpty()) || files.size > 4 || files.any { it.bytes.size > 25 * 1024 * 1024 }) invalid()
        files.forEach { ticket.files[it.id] = it }
        ticket.replies += JSONObject().put("id", state.ids.incrementAndGet()).put("staff", staff).put("body", body)
            .put("requestId", requestId).put("attachments", JSONArray(files.map { it.json() })).put("createdAt", Instant.now().toString())
    }
    fun markRead(ticket: SupportState.Ticket, call: Call, read: (Long) -> Unit): JSONObject {
        val id = call.body.getLong("lastReplyId")
        if (ticket.replies.none { it.getLong("id") == id }) invalid()
        read(id)
        return JSONObject()
    }
    fun file(ticket: SupportState.Ticket, id: String): PlayServer.Reply {
        val attachment = ticket.files[id.toLong()] ?: missing()
        return PlayServer.Reply(200, bytes = attachment.bytes, type = attachment.type)
    }
    fun own(call: Call): SupportState.Ticket {
        val account = caller(call)
        return state.tickets.firstOrNull { it.id == call.groups[1].toLong() && it.owner.id == account.id } ?: missing()
    }
    fun staffTicket(call: Call): SupportState.Ticket {
        admin(call)
        return state.tickets.firstOrNull { it.id == call.groups[1].toLong() } ?: missing()
    }

    route("GET", "support/tickets") { call ->
        val account = caller(call)
        call.page(state.tickets.filter { it.owner.id == account.id }.reversed().map { ticketJson(it, null, false) }, "tickets")
    }
    route("GET", "support/tickets/unread") { call ->
        val account = caller(call)
        JSONObject().put("unread", state.tickets.count { it.owner.id == account.id && lastBy(it, true) > it.customerRead })
    }
    route("GET", "support/faq") { call ->
        caller(call)
        JSONObject().put("faq", state.faq)
    }
    route("POST", "support/tickets") { call ->
        val account = caller(call)
        val (fields, files) = state.form(call)
        val requestId = fields.getString("requestId")
        val ticket = state.tickets.firstOrNull { it.owner.id == account.id && it.requestId == requestId } ?: run {
            val subject = fields.getString("subject").trim().takeIf { it.length in 1..200 } ?: invalid()
            SupportState.Ticket(state.ids.incrementAndGet(), account, subject, requestId).also {
                addReply(it, false, fields, files)
                state.tickets += it
            }
        }
        JSONObject().put("ticket", ticketJson(ticket, null, true))
    }
    route("GET", "support/tickets/(\\d+)") { call -> JSONObject().put("ticket", ticketJson(own(call), null, true)) }
    route("POST", "support/tickets/(\\d+)/read") { call ->
        val ticket = own(call)
        markRead(ticket, call) { ticket.customerRead = maxOf(ticket.customerRead, it) }
    }
    route("POST", "support/tickets/(\\d+)/replies") { call ->
        val ticket = own(call)
        val (fields, files) = state.form(call)
        addReply(ticket, false, fields, files)
        ticket.status = "pending"
        JSONObject().put("ticket", ticketJson(ticket, null, true))
    }
    route("PUT", "support/tickets/(\\d+)/status") { call ->
        val ticket = own(call)
        ticket.status = call.body.getString("status").takeIf { it in setOf("closed", "pending") } ?: invalid()
        JSONObject().put("ticket", ticketJson(ticket, null, false))
    }
    route("GET", "support/tickets/(\\d+)/attachments/(\\d+)") { call -> file(own(call), call.groups[2]) }

    val statuses = setOf("pending", "answered", "closed")
    route("GET", "admin/support/tickets") { call ->
        val staff = admin(call)
        val status = call.query["status"]?.also { if (it !in statuses) invalid() }
        val query = call.query["q"]?.lowercase()
        val found = state.tickets.filter { ticket ->
            (status == null || ticket.status == status) && (query == null || ticket.subject.lowercase().contains(query) ||
                ticket.owner.phone.contains(query) || ticket.replies.any { it.getString("body").lowercase().contains(query) })
        }
        call.page(found.reversed().map { ticketJson(it, staff.id, false) }, "tickets")
    }
    route("GET", "admin/support/tickets/unread") { call ->
        val staff = admin(call)
        JSONObject().put("unread", state.tickets.count { it.status != "closed" && lastBy(it, false) > (it.staffRead[staff.id] ?: 0L) })
    }
    route("GET", "admin/support/tickets/profile") { call ->
        JSONObject().put("profile", state.profiles[admin(call).id] ?: JSONObject().put("lastName", "").put("gender", JSONObject.NULL))
    }
    route("PUT", "admin/support/tickets/profile") { call ->
        val staff = admin(call)
        val name = call.body.getString("lastName").trim().takeIf { it.length in 1..120 } ?: invalid()
        val gender = call.body.getString("gender").takeIf { it in setOf("male", "female") } ?: invalid()
        JSONObject().put("profile", JSONObject().put("lastName", name).put("gender", gender).also { state.profiles[staff.id] = it })
    }
    route("GET", "admin/support/tickets/settings") { call ->
        JSONObject().put("settings", state.settings[admin(call).id] ?: JSONObject().put("enabled", false).put("hours", 24))
    }
    route("PUT", "admin/support/tickets/settings") { call ->
        val staff = admin(call)
        val hours = call.body.getLong("hours").takeIf { it in 1..Int.MAX_VALUE } ?: invalid()
        JSONObject().put("settings", JSONObject().put("enabled", call.body.getBoolean("enabled")).put("hours", hours)
            .also { state.settings[staff.id] = it })
    }
    route("GET", "admin/support/tickets/(\\d+)") { call ->
        JSONObject().put("ticket", ticketJson(staffTicket(call), admin(call).id, true))
    }
    route("POST", "admin/support/tickets/(\\d+)/read") { call ->
        val ticket = staffTicket(call)
        val staff = admin(call)
        markRead(ticket, call) { read -> ticket.staffRead.merge(staff.id, read) { old, new -> maxOf(old, new) } }
    }
    route("POST", "admin/support/tickets/(\\d+)/replies") { call ->
        val ticket = staffTicket(call)
        val (fields, files) = state.form(call)
        addReply(ticket, true, fields, files)
        ticket.status = "answered"
        JSONObject().put("ticket", ticketJson(ticket, admin(call).id, true))
    }
    route("PUT", "admin/support/tickets/(\\d+)/status") { call ->
        val ticket = staffTicket(call)
        ticket.status = call.body.getString("status").takeIf { it in statuses } ?: invalid()
        JSONObject().put("ticket", ticketJson(ticket, admin(call).id, false))
    }
    route("GET", "admin/support/tickets/(\\d+)/attachments/(\\d+)") { call -> file(staffTicket(call), call.groups[2]) }

    fun order(id: String, method: String, account: Account?): JSONObject =
        shop.orders.firstOrNull { it.getString("id") == id && it.getString("paymentMethod") == method && (account == null || it.getLong("userId") == account.id) }
            ?: missing()
    fun transferJson(order: JSONObject): JSONObject {
        val transfer = state.transfers[order.getString("id")] ?: JSONObject().put("status", "awaiting_receipt")
        return JSONObject(transfer.toString()).put("id", order.getString("id")).put("userId", order.getLong("userId"))
            .put("amount", order.getLong("amount")).put("createdAt", order.getString("createdAt"))
            .put("receipt", state.receipts[order.getString("id")]?.json() ?: JSONObject.NULL)
    }
    route("GET", "wallet/card-transfers/([0-9a-f-]{36})") { call ->
        JSONObject().put("transfer", transferJson(order(call.groups[1], "card_transfer", caller(call))))
    }
    route("POST", "wallet/card-transfers/([0-9a-f-]{36})/receipt") { call ->
        val order = order(call.groups[1], "card_transfer", caller(call))
        val (fields, files) = state.form(call)
        val receipt = files.singleOrNull()?.takeIf { it.type.startsWith("image/") || it.type == "application/pdf" || it.type == "application/octet-stream" }
            ?: invalid()
        val note = fields.optString("note").trim().takeIf { it.length <= 2_000 } ?: invalid()
        synchronized(state) {
            val status = state.transfers[order.getString("id")]?.getString("status")
            if (status != null && status != "rejected") throw Refusal(409, "TRANSFER_SUBMITTED", "فیش این سفارش قبلا ارسال شده است .")
            state.receipts[order.getString("id")] = receipt
            state.transfers[order.getString("id")] = JSONObject().put("status", "submitted").put("note", note)
                .put("submittedAt", Instant.now().toString())
        }
        JSONObject().put("transfer", transferJson(order))
    }
    route("GET", "wallet/card-transfers/([0-9a-f-]{36})/receipt") { call ->
        val receipt = state.receipts[order(call.groups[1], "card_transfer", caller(call)).getString("id")] ?: missing()
        PlayServer.Reply(200, bytes = receipt.bytes, type = receipt.type)
    }
    route("GET", "admin/card-transfers") { call ->
        admin(call)
        val status = call.query["status"]
        val found = shop.orders.filter { it.getString("paymentMethod") == "card_transfer" }.reversed().map(::transferJson)
            .filter { status == null || it.getString("status") == status }
        call.page(found, "transfers")
    }
    route("GET", "admin/card-transfers/([0-9a-f-]{36})") { call ->
        admin(call)
        JSONObject().put("transfer", transferJson(order(call.groups[1], "card_transfer", null)))
    }
    route("GET", "admin/card-transfers/([0-9a-f-]{36})/receipt") { call ->
        admin(call)
        val receipt = state.receipts[order(call.groups[1], "card_transfer", null).getString("id")] ?: missing()
        PlayServer.Reply(200, bytes = receipt.bytes, type = receipt.type)
    }
    route("POST", "admin/card-transfers/([0-9a-f-]{36})/(approve|reject)") { call ->
        val staff = admin(call)
        val order = order(call.groups[1], "card_transfer", null)
        val reason = if (call.groups[2] == "reject") call.body.getString("reason").trim().takeIf { it.length in 1..2_000 } ?: invalid() else null
        synchronized(state) {
            val transfer = state.transfers[order.getString("id")]?.takeIf { it.getString("status") == "submitted" }
                ?: throw Refusal(409, "TRANSFER_NOT_SUBMITTED", "فیشی برای بررسی نیست .")
            transfer.put("status", if (reason == null) "approved" else "rejected").put("reason", reason ?: JSONObject.NULL)
                .put("reviewedBy", staff.id)
        }
        JSONObject().put("transfer", transferJson(order))
    }

    fun invoice(order: JSONObject): JSONObject = state.invoices.computeIfAbsent(order.getString("id")) {
        val alphabet = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"
        val amount = BigDecimal(order.getLong("amount")).divide(BigDecimal(state.usdtRate), 6, RoundingMode.UP).stripTrailingZeros()
        JSONObject().put("id", it).put("userId", order.getLong("userId")).put("network", "TRC20")
            .put("address", "T" + (1..33).map { alphabet[random.nextInt(alphabet.length)] }.joinToString(""))
            .put("amountUsdt", amount.toPlainString()).put("status", "pending")
            .put("expiresAt", Instant.now().plusSeconds(1_800).toString())
    }
    route("GET", "wallet/crypto-invoices/([0-9a-fA-F-]{36})") { call ->
        JSONObject().put("invoice", invoice(order(call.groups[1], "crypto_usdt", caller(call))))
    }
    route("GET", "wallet/crypto-invoices/([0-9a-fA-F-]{36})/qr") { call ->
        val invoice = invoice(order(call.groups[1], "crypto_usdt", caller(call)))
        val text = "tron:${invoice.getString("address")}?amount=${invoice.getString("amountUsdt")}"
        val qr = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0)
        val modules = (0 until qr.height).joinToString("") { y -> (0 until qr.width).filter { qr[it, y] }.joinToString("") { "M$it ${y}h1v1h-1z" } }
        PlayServer.Reply(200, bytes = ("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 ${qr.width} ${qr.height}\" shape-rendering=\"crispEdges\">" +
            "<rect width=\"100%\" height=\"100%\" fill=\"#fff\"/><path d=\"$modules\"/></svg>").toByteArray(), type = "image/svg+xml")
    }
    route("GET", "admin/crypto-invoices") { call ->
        admin(call)
        call.page(shop.orders.filter { it.getString("paymentMethod") == "crypto_usdt" }.reversed().map(::invoice), "invoices")
    }
}
