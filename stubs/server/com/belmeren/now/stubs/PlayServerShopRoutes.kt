/*
 * Stand-in for the play API's shop routes (the game service's server, not the real one): phone
 * sign-in (auth/request makes a challenge and a five-digit code kept in lastCode as the SMS would
 * bring it; auth/verify and auth/register check it and issue a token), logout, Google sign-in and
 * account link (a stand-in browser page at auth/google/start gives the return link; the exchange
 * checks the verifier against the challenge, PKCE S256), play and rental sessions with their lease
 * commands (profile, heartbeat, end), rental extensions and the wallet's packages and orders.
 * Sessions and rentals spend Account.balanceSeconds; orders stay pending, since billing is not
 * rebuilt.
 */
package com.belmeren.now.stubs

import com.belmeren.now.stubs.PlayServer.Account
import com.belmeren.now.stubs.PlayServer.Refusal
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/** What the shop routes of one stand-in server keep. */
class ShopState {
    class Challenge(val phone: String, val code: String, val expiresAt: Long)
    class Lease(val account: Account, val token: String, val session: JSONObject) {
        var sequence = 0L
        var beat = System.currentTimeMillis()
    }

    val challenges = ConcurrentHashMap<String, Challenge>()
    @Volatile var lastCode: String? = null
    /** Google requests by id: challenge, intent, account (link), receipt once the page was visited. */
    val google = ConcurrentHashMap<String, JSONObject>()
    /** The Google identity the stand-in browser page signs in, and the account each identity belongs to. */
    @Volatile var googleUser = "player@example.com"
    val googleAccounts = ConcurrentHashMap<String, Long>()
    val leases = ConcurrentHashMap<String, Lease>()
    val orders = CopyOnWriteArrayList<JSONObject>()
    /** The relay endpoint play profiles name and the console port base of every profile's route. */
    @Volatile var relayUrl = "tls://127.0.0.1:9443"
    @Volatile var consolePortBase = 9295
    @Volatile var generation = 0L
    val packages: JSONArray = JSONArray()
        .put(JSONObject().put("id", "hours-1").put("hours", 1).put("price", 90_000))
        .put(JSONObject().put("id", "hours-5").put("hours", 5).put("price", 400_000))
        .put(JSONObject().put("id", "rent-ps5-2").put("hours", 2).put("price", 150_000).put("rental", true))
}

private val states = Collections.synchronizedMap(WeakHashMap<PlayServer, ShopState>())

val PlayServer.shop: ShopState get() = synchronized(states) { states.getOrPut(this) { ShopState() } }

private val random = SecureRandom()
private val base64url = Base64.getUrlEncoder().withoutPadding()

private fun secret(bytes: Int) = base64url.encodeToString(ByteArray(bytes).also(random::nextBytes))

fun PlayServer.shopRoutes() {
    val shop = shop

    fun challenge(call: PlayServer.Call): String {
        val id = call.body.getString("challengeId")
        val challenge = shop.challenges[id]?.takeIf { System.currentTimeMillis() < it.expiresAt }
            ?: throw Refusal(410, "CHALLENGE_EXPIRED", "کد منقضی شده است . کد تازه بگیرید .")
        if (call.body.getString("code") != challenge.code) throw Refusal(400, "CODE_INVALID", "کد وارد شده درست نیست .")
        shop.challenges.remove(id)
        return challenge.phone
    }
    route("POST", "auth/request") { call ->
        val phone = call.body.getString("phone").takeIf { Regex("09[0-9]{9}").matches(it) } ?: invalid()
        val code = (random.nextInt(90_000) + 10_000).toString()
        val id = UUID.randomUUID().toString()
        shop.challenges[id] = ShopState.Challenge(phone, code, System.currentTimeMillis() + 120_000)
        shop.lastCode = code
        JSONObject().put("challengeId", id).put("expiresIn", 120).put("registered", accounts.values.any { it.phone == phone })
    }
    route("POST", "auth/verify") { call ->
        val phone = challenge(call)
        val account = accounts.values.firstOrNull { it.phone == phone }
            ?: throw Refusal(404, "REGISTRATION_REQUIRED", "برای این شماره حسابی نیست . ثبت نام کنید .")
        JSONObject().put("token", signIn(account))
    }
    route("POST", "auth/register") { call ->
        // The body comes with a fixed length, never chunked.
        if (call.header("Content-Length")?.toInt() != call.raw.size) invalid()
        if (call.body.getString("name").trim().length !in 1..64) invalid()
        val phone = challenge(call)
        if (accounts.values.any { it.phone == phone }) throw Refusal(409, "ACCOUNT_EXISTS", "این شماره قبلا ثبت نام کرده است .")
        JSONObject().put("token", signIn(account(phone)))
    }
    route("POST", "auth/logout") { call ->
        caller(call)
        if (call.header("X-Device-Id").isNullOrBlank()) invalid()
        tokens.remove(call.bearer)
        JSONObject()
    }

    route("POST", "auth/google/mobile/start") { call ->
        val link = call.body.getString("intent") == "link"
        val challenge = call.body.getString("challenge").takeIf { Regex("[A-Za-z0-9_-]{43}").matches(it) } ?: invalid()
        val id = UUID.randomUUID().toString()
        val mobile = secret(32)
        shop.google[id] = JSONObject().put("challenge", challenge).put("mobile", mobile)
            .put("account", if (link) caller(call).id else 0)
        JSONObject().put("requestId", id).put("url", "$origin/auth/google/start?mobile=$mobile").put("expiresIn", 600)
    }
    // The browser's page: Google's consent is taken as given for googleUser, and the page gives the link back to the app.
    route("GET", "auth/google/start") { call ->
        val (id, pending) = shop.google.entries.firstOrNull { it.value.getString("mobile") == call.query["mobile"] }
            ?.toPair() ?: throw Refusal(410, "GOOGLE_EXPIRED", "مهلت ورود با Google به پایان رسید .")
        val receipt = "$id.${secret(32)}"
        pending.put("receipt", receipt)
        PlayServer.Reply(200, bytes = "rentcloudnow://play/google?receipt=$receipt".toByteArray(), type = "text/plain")
    }
    route("POST", "auth/google/mobile/exchange") { call ->
        val receipt = call.body.getString("requestId")
        val pending = shop.google[receipt.substringBefore('.')]?.takeIf { it.optString("receipt") == receipt }
            ?: throw Refusal(410, "GOOGLE_EXPIRED", "مهلت ورود با Google به پایان رسید .")
        val verified = base64url.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(call.body.getString("verifier").toByteArray(Charsets.US_ASCII))
        )
        shop.google.remove(receipt.substringBefore('.'))
        if (verified != pending.getString("challenge")) throw Refusal(400, "GOOGLE_FAILED", "ورود با Google انجام نشد .")
        val linking = pending.getLong("account")
        if (linking > 0) {
            if (caller(call).id != linking) throw Refusal(403, "FORBIDDEN", "دسترسی لازم را ندارید .")
            shop.googleAccounts[shop.googleUser] = linking
            JSONObject().put("linked", true)
        } else {
            val account = shop.googleAccounts[shop.googleUser]?.let { accounts[it] }
                ?: account("google:${shop.googleUser}").also { shop.googleAccounts[shop.googleUser] = it.id }
            JSONObject().put("token", signIn(account))
        }
    }

    /** The session already opened for this requestId, answered again as it was. */
    fun replay(account: Account, requestId: String) =
        shop.leases.values.firstOrNull { it.account == account && it.session.optString("requestId") == requestId }
            ?.let { JSONObject().put("session", it.session).put("leaseToken", it.token) }
    fun open(account: Account, requestId: String, mode: String, seconds: Long): JSONObject {
        replay(account, requestId)?.let { return it }
        if (live(account.session) != null) throw Refusal(409, "SESSION_OPEN", "نشست دیگری برای این حساب باز است .")
        val now = Instant.now()
        val session = JSONObject().put("id", UUID.randomUUID().toString()).put("requestId", requestId)
            .put("userId", account.id.toString()).put("mode", mode).put("state", "active")
            .put("consoleId", 1).put("consoleName", "Console 1").put("generation", ++shop.generation)
            .put("expiresAt", now.plusSeconds(if (mode == "rental") seconds else 120).toString())
        if (mode == "rental") session.put("rentalEndsAt", now.plusSeconds(seconds).toString())
        val lease = ShopState.Lease(account, secret(24), session)
        shop.leases[session.getString("id")] = lease
        account.session = session
        return JSONObject().put("session", session).put("leaseToken", lease.token)
    }
    route("POST", "sessions/start") { call ->
        val account = caller(call)
        if (account.balanceSeconds <= 0) throw Refusal(402, "credit", "اعتبار بازی به پایان رسید .")
        open(account, call.body.getString("requestId"), "play", 0)
    }
    route("GET", "sessions/([A-Za-z0-9_-]+)/profile") { call -> leaseCommand(call, "profile") }
    route("POST", "sessions/([A-Za-z0-9_-]+)/(heartbeat|end)") { call -> leaseCommand(call, call.groups[2]) }

    route("GET", "rentals") { call ->
        val account = caller(call)
        JSONObject().put("availableSeconds", account.balanceSeconds).put("session", live(account.session) ?: JSONObject.NULL)
    }
    route("POST", "rentals/start") { call ->
        val account = caller(call)
        if (call.header("X-Stream-Transport") != "direct-v1") throw Refusal(400, "TRANSPORT", "مسیر اتصال با نشست سازگار نیست .")
        val body = call.body
        // A repeated request is answered again without spending the time twice.
        replay(account, body.getString("requestId"))?.let { return@route it }
        val seconds = if (body.get("hours") == "all") {
            if (body.getLong("expectedSeconds") != account.balanceSeconds) throw Refusal(409, "BALANCE_CHANGED", "موجودی زمان تغییر کرده است . دوباره تأیید کنید .")
            account.balanceSeconds
        } else body.getLong("hours") * 3_600
        synchronized(account) {
            if (seconds <= 0 || seconds > account.balanceSeconds) throw Refusal(402, "INSUFFICIENT_TIME", "موجودی زمان برای این انتخاب کافی نیست .")
            val reply = open(account, body.getString("requestId"), "rental", seconds)
            account.balanceSeconds -= seconds
            reply
        }
    }
    route("POST", "rentals/extensions/attach") { call ->
        val account = caller(call)
        val session = live(account.session)?.takeIf { it.getString("id") == call.body.getString("rentalId") && it.getString("mode") == "rental" }
            ?: throw Refusal(404, "rental_ended", "اجارهٔ مورد نظر در حال اجرا نیست .")
        val seconds = call.body.getLong("hours") * 3_600
        synchronized(account) {
            if (seconds <= 0 || seconds > account.balanceSeconds) throw Refusal(402, "INSUFFICIENT_TIME", "موجودی زمان برای این انتخاب کافی نیست .")
            account.balanceSeconds -= seconds
            val ends = Instant.parse(session.getString("rentalEndsAt")).plusSeconds(seconds).toString()
            session.put("rentalEndsAt", ends).put("expiresAt", ends)
        }
        JSONObject().put("rental", JSONObject().put("id", session.getString("id")).put("endsAt", session.getString("rentalEndsAt")))
    }

    route("GET", "wallet/packages") { call ->
        caller(call)
        JSONObject().put("packages", shop.packages)
    }
    route("POST", "wallet/orders") { call ->
        val account = caller(call)
        val body = call.body
        shop.orders.firstOrNull { it.getLong("userId") == account.id && it.getString("requestId") == body.getString("requestId") }
            ?.let { return@route JSONObject().put("order", it) }
        val item = (0 until shop.packages.length()).map(shop.packages::getJSONObject)
            .firstOrNull { it.getString("id") == body.getString("packageId") } ?: invalid()
        val method = body.getString("paymentMethod").takeIf { it in setOf("online_gateway", "card_transfer", "crypto_usdt") } ?: invalid()
        val id = UUID.randomUUID().toString()
        val checkout = when {
            method != "online_gateway" -> JSONObject.NULL
            item.optBoolean("rental") -> "https://checkout-host.example/rent-ps5?ticket=" +
                base64url.encodeToString(JSONObject().put("orderId", id).toString().toByteArray()) + "." + secret(32)
            else -> "https://sandbox.zarinpal.com/pg/StartPay/" + secret(24)
        }
        val order = JSONObject().put("id", id).put("requestId", body.getString("requestId")).put("userId", account.id)
            .put("packageId", item.getString("id")).put("amount", item.getLong("price")).put("paymentMethod", method)
            .put("status", "pending").put("checkoutUrl", checkout).put("createdAt", Instant.now().toString())
        shop.orders += order
        JSONObject().put("order", order)
    }
    route("GET", "wallet/orders") { call ->
        val account = caller(call)
        val method = call.query["paymentMethod"]
        val mine = shop.orders.filter { it.getLong("userId") == account.id && (method == null || it.getString("paymentMethod") == method) }
        call.page(mine, "orders")
    }
    route("GET", "wallet/orders/([0-9a-f-]{36})") { call ->
        val account = caller(call)
        JSONObject().put("order", shop.orders.firstOrNull { it.getString("id") == call.groups[1] && it.getLong("userId") == account.id }
            ?: throw Refusal(404, "NOT_FOUND", "سفارش یافت نشد ."))
    }
}

/** Whether a relay hello names a live play or console-control lease of this server, with its console, generation and token. */
fun PlayServer.admitsRelay(hello: JSONObject): Boolean {
    val id = hello.optString("sessionId")
    val (session, token) = shop.leases[id]?.let { it.session to it.token } ?: administration.controls[id]?.let { it.session to it.token } ?: return false
    return live(session) != null && hello.optString("leaseToken") == token &&
        listOf("consoleId", "generation").all { hello.opt(it)?.toString() == session.opt(it)?.toString() }
}

/** A lease command on sessions/<id>/<action>: the lease token names the session, and a rental's commands come direct. */
private fun PlayServer.leaseCommand(call: PlayServer.Call, action: String): JSONObject {
    val lease = shop.leases[call.groups[1]] ?: throw Refusal(404, "NOT_FOUND", "نشست یافت نشد .")
    val session = lease.session
    if (call.header("X-Lease-Token") != lease.token || call.header("X-Device-Id").isNullOrBlank())
        throw Refusal(403, "LEASE", "دسترسی به این نشست مجاز نیست .")
    val rental = session.getString("mode") == "rental"
    if (rental != (call.header("X-Stream-Transport") == "direct-v1")) throw Refusal(400, "TRANSPORT", "مسیر اتصال با نشست سازگار نیست .")
    if (session.getString("state") == "ended") throw Refusal(410, "SESSION_ENDED", "نشست بازی پایان یافت .")
    val now = Instant.now()
    synchronized(lease) {
        when (action) {
            "profile" -> {
                val descriptor = JSONObject().put("sessionId", session.getString("id"))
                    .put("consoleId", session.getLong("consoleId")).put("generation", session.getLong("generation"))
                val profile = JSONObject().put("config", PortalServer.settings(portBase = shop.consolePortBase))
                return if (rental) profile.put("transport", descriptor.put("kind", "direct-v1")).put("rentalEndsAt", session.getString("rentalEndsAt"))
                else profile.put("relay", descriptor.put("url", shop.relayUrl))
            }
            "heartbeat" -> {
                val sequence = call.body.getLong("sequence")
                if (sequence <= lease.sequence) throw Refusal(409, "SEQUENCE", "نشست بازی معتبر نیست .")
                lease.sequence = sequence
                if (rental) {
                    if (call.body.getBoolean("connected")) session.put("state", "active").remove("awaySince")
                    else if (session.getString("state") == "active") session.put("state", "grace").put("awaySince", now.toString())
                } else {
                    val account = lease.account
                    account.balanceSeconds -= (System.currentTimeMillis() - lease.beat) / 1_000
                    lease.beat = System.currentTimeMillis()
                    if (account.balanceSeconds <= 0) {
                        session.put("state", "ended").put("endReason", "credit")
                        account.session = null
                        throw Refusal(402, "credit", "اعتبار بازی به پایان رسید .")
                    }
                    session.put("expiresAt", now.plusSeconds(120).toString())
                }
            }
            else -> {
                session.put("state", "ended").put("endReason", "user")
                if (lease.account.session === session) lease.account.session = null
            }
        }
        return JSONObject().put("session", session)
    }
}
