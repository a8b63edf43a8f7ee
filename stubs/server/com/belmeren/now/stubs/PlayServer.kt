/*
 * Stand-in for the play API server (the game service's server behind PlayApi: app policy,
 * accounts, sessions, rentals, wallet, support, administration). It listens on 127.0.0.1 and
 * answers through a route table: a method, a path pattern (below /api/v1/, query left off) and a
 * handler that computes the reply from the call and the state kept here in memory. Handlers return
 * a JSONObject (200) or a Reply, or throw Refusal for {error, message} with its status; every JSON
 * reply gets serverNow. This file answers app/policy; other files add theirs as an extension
 * (fun PlayServer.xRoutes() { route(...) }) called from init. Billing is not rebuilt: payments stay
 * unpaid unless a test marks one paid.
 */
package com.belmeren.now.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class PlayServer : Closeable {
    class Call(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        private val exchange: HttpExchange,
        val raw: ByteArray,
    ) {
        /** The path pattern's groups, [0] being the whole path. */
        var groups: List<String> = emptyList()
            internal set
        val body: JSONObject get() = if (raw.isEmpty()) JSONObject() else JSONObject(String(raw))
        val headers: Map<String, String> = exchange.requestHeaders.mapValues { it.value.first() }.mapKeys { it.key.lowercase() }
        fun header(name: String): String? = headers[name.lowercase()]
        val bearer: String? get() = header("Authorization")?.removePrefix("Bearer ")

        /** The page of items that offset and limit (25 when not given) ask for, with the total. */
        fun page(items: List<JSONObject>, key: String): JSONObject {
            val offset = query["offset"]?.toInt() ?: 0
            return JSONObject().put(key, JSONArray(items.drop(offset).take(query["limit"]?.toInt() ?: 25))).put("total", items.size)
        }
    }

    class Reply(val status: Int, val json: JSONObject? = null, val bytes: ByteArray = ByteArray(0), val type: String = "application/json")

    class Refusal(val status: Int, val code: String, message: String) : Exception(message)

    private class Route(val method: String, val pattern: Regex, val handler: (Call) -> Any)

    /** A stand-in account; the one made first (id 1) alone holds the admin role. */
    class Account(val id: Long, val phone: String, val admin: Boolean = false) {
        /** Play time the account holds; billing is not rebuilt, so it stays 0 unless a test gives some. */
        @Volatile var balanceSeconds = 0L
        /** The account's live play or rental session (sessions/current answers it), or null. */
        @Volatile var session: JSONObject? = null
        /** Why the account is restricted (auth/me reports it), or null. */
        @Volatile var restriction: String? = null
    }

    val accounts = ConcurrentHashMap<Long, Account>()
    /** Signed-in bearer tokens and the account each belongs to. */
    val tokens = ConcurrentHashMap<String, Long>()

    fun account(phone: String): Account = accounts.values.firstOrNull { it.phone == phone }
        ?: synchronized(accounts) { Account(accounts.size + 1L, phone, admin = accounts.isEmpty()).also { accounts[it.id] = it } }

    /** A new bearer token for [account]; a banned account gets none. */
    fun signIn(account: Account): String {
        if (account.id in administration.banned) throw Refusal(403, "account_banned", "حساب شما مسدود شده است . با پشتیبانی تماس بگیرید .")
        return UUID.randomUUID().toString().also { tokens[it] = account.id }
    }

    /** The caller's account by its bearer token, else 401. */
    fun caller(call: Call): Account = call.bearer?.let { tokens[it] }?.let { accounts[it] }
        ?: throw Refusal(401, "login", "برای ادامه وارد حساب شوید .")

    /** The caller's account when it holds the admin role, else 403. */
    fun admin(call: Call): Account = caller(call).takeIf { it.admin } ?: throw Refusal(403, "FORBIDDEN", "دسترسی لازم را ندارید .")

    private val routes = CopyOnWriteArrayList<Route>()
    /** Every call received, in order. */
    val calls = CopyOnWriteArrayList<Call>()

    /** What app/policy answers. */
    @Volatile var maintenance: JSONObject = JSONObject().put("enabled", false).put("message", "")
    @Volatile var update: JSONObject? = null
    @Volatile var language: JSONObject = JSONObject()
        .put("defaultLocale", "fa").put("lockedLocale", JSONObject.NULL).put("canChooseLanguage", true)

    private val pool = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
        executor = pool
        createContext("/api/v1/") { handle(it) }
        start()
    }

    val origin: String get() = "http://127.0.0.1:${server.address.port}/api/v1"

    init {
        route("GET", "app/policy") {
            JSONObject(language.toString()).put("maintenance", maintenance).put("update", update ?: JSONObject.NULL)
        }
        notifyRoutes()
        shopRoutes()
        supportRoutes()
        adminRoutes()
    }

    /** Adds a route; the first route whose method and pattern match a call answers it. */
    fun route(method: String, pattern: String, handler: (Call) -> Any) {
        routes += Route(method, Regex(pattern), handler)
    }

    /** Points PlayApi (com.belmeren.now.play.origin) at this server. */
    fun serveApp(): PlayServer {
        System.setProperty(ORIGIN_PROPERTY, origin)
        return this
    }

    fun callsTo(path: String): List<Call> = calls.filter { it.path == path }

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val call = Call(exchange.requestMethod, uri.rawPath.removePrefix("/api/v1/"), query, exchange, exchange.requestBody.readBytes())
        calls += call
        val reply = try {
            val (route, match) = routes.firstNotNullOfOrNull { route ->
                route.pattern.matchEntire(call.path)?.takeIf { route.method == call.method }?.let { route to it }
            } ?: missing()
            call.groups = match.groupValues
            when (val out = route.handler(call)) {
                is Reply -> out
                is JSONObject -> Reply(200, out)
                else -> Reply(200, JSONObject())
            }
        } catch (refusal: Refusal) {
            Reply(refusal.status, JSONObject().put("error", refusal.code).put("message", refusal.message))
        } catch (error: Exception) {
            Reply(400, JSONObject().put("error", "INVALID_REQUEST").put("message", "درخواست معتبر نیست ."))
        }
        val bytes = reply.json?.let {
            if (!it.has("serverNow")) it.put("serverNow", Instant.now().toString())
            it.toString().toByteArray()
        } ?: reply.bytes
        exchange.responseHeaders.set("Content-Type", if (reply.json != null) "application/json; charset=utf-8" else reply.type)
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    override fun close() {
        server.stop(0)
        pool.shutdownNow()
    }

    companion object {
        const val ORIGIN_PROPERTY = "com.belmeren.now.play.origin"
    }
}

internal fun invalid(): Nothing = throw PlayServer.Refusal(400, "INVALID_REQUEST", "اطلاعات ارسالی معتبر نیست .")

internal fun missing(): Nothing = throw PlayServer.Refusal(404, "NOT_FOUND", "یافت نشد .")

/** The session while it is neither closing nor ended, else null. */
internal fun live(session: JSONObject?) = session?.takeIf { it.optString("state") !in setOf("closing", "ended") }
