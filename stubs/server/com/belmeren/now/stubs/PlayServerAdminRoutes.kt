/*
 * Stand-in for the play API's administration routes (the game service's server, not the real one):
 * users and bans, the app's maintenance (the value app/policy answers), consoles with upstream,
 * connection profile, owner and generation, probes (a TCP connect to the upstream), live sessions
 * with kick and end, each console's history, payments (the shop's orders), finance options, and
 * admin console-control sessions: allocated once per requestId, bound to their lease token and
 * device, direct-v1 when asked so, valid 60 s from each heartbeat. All but the lease-token calls
 * need the admin role. Kept in memory per server (server.administration).
 */
package com.belmeren.now.stubs

import com.belmeren.now.stubs.PlayServer.Call
import com.belmeren.now.stubs.PlayServer.Refusal
import java.net.InetSocketAddress
import java.net.Socket
import java.time.Instant
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/** What the administration routes of one stand-in server keep. */
class AdminState {
    class Console(val id: Long) {
        @Volatile var name = ""
        @Volatile var online = false
        @Volatile var upstream: JSONObject? = null
        @Volatile var profile: JSONObject? = null
        @Volatile var ownerId: Long? = null
        @Volatile var sharePercent: Double? = null
        @Volatile var generation = 1L
    }

    class Control(val session: JSONObject, val token: String, val device: String, val requestId: String)

    val ids = AtomicLong()
    val consoles = CopyOnWriteArrayList<Console>()
    val probes = ConcurrentHashMap<String, JSONObject>()
    val controls = ConcurrentHashMap<String, Control>()
    /** Sessions ended here, oldest first. */
    val history = CopyOnWriteArrayList<JSONObject>()
    val banned: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    /** While set, control profile replies wait for it, so a test can hold a start in flight. */
    @Volatile var profileGate: CountDownLatch? = null
}

private val states = Collections.synchronizedMap(WeakHashMap<PlayServer, AdminState>())

val PlayServer.administration: AdminState get() = synchronized(states) { states.getOrPut(this) { AdminState() } }

fun PlayServer.adminRoutes() {
    val state = administration

    fun consoleJson(console: AdminState.Console) = JSONObject().put("id", console.id).put("name", console.name)
        .put("online", console.online).put("upstream", console.upstream ?: JSONObject.NULL).put("hasProfile", console.profile != null)
        .put("ownerId", console.ownerId ?: JSONObject.NULL).put("sharePercent", console.sharePercent ?: JSONObject.NULL)
        .put("generation", console.generation)
    fun console(call: Call): AdminState.Console {
        admin(call)
        return state.consoles.firstOrNull { it.id == call.groups[1].toLong() } ?: missing()
    }
    fun owner(console: AdminState.Console, body: JSONObject) {
        val owner = if (body.isNull("ownerId")) null else body.getLong("ownerId").also { if (accounts[it] == null) missing() }
        val share = if (body.has("sharePercent")) body.getDouble("sharePercent").takeIf { it in 0.0..100.0 } ?: invalid() else console.sharePercent
        console.ownerId = owner
        console.sharePercent = share
    }
    fun edit(console: AdminState.Console, body: JSONObject) {
        if (body.has("name")) console.name = body.getString("name").trim().takeIf { it.length in 1..120 } ?: invalid()
        if (body.has("online")) console.online = body.getBoolean("online")
        if (body.has("ownerId")) owner(console, body)
        body.optJSONObject("upstream")?.let { upstream ->
            if (upstream.getString("host").isBlank() || upstream.getInt("portBase") !in 1..65527) invalid()
            console.upstream = upstream
        }
        body.optJSONObject("profile")?.let { console.profile = it }
    }
    /** Ends a session, drops it from its account and keeps it in the history. */
    fun end(session: JSONObject, reason: String) {
        synchronized(session) { session.put("state", "ended").put("endReason", reason) }
        accounts.values.filter { it.session === session }.forEach { it.session = null }
        state.history += JSONObject(session.toString()).put("endedAt", Instant.now().toString())
    }
    fun sessions(): List<JSONObject> = accounts.values.sortedBy { it.id }.mapNotNull { live(it.session) } +
        state.controls.values.map { it.session }.filter { live(it) != null }

    route("GET", "admin/users") { call ->
        admin(call)
        JSONObject().put("users", JSONArray(accounts.values.sortedBy { it.id }.map {
            JSONObject().put("id", it.id).put("phone", it.phone).put("admin", it.admin).put("banned", it.id in state.banned)
        }))
    }
    route("PUT", "admin/users/(\\d+)/ban") { call ->
        val staff = admin(call)
        val account = accounts[call.groups[1].toLong()] ?: missing()
        if (account.id == staff.id) throw Refusal(409, "SELF_BAN", "حساب خودتان را نمی توانید مسدود کنید .")
        if (call.body.getBoolean("banned")) {
            state.banned += account.id
            tokens.entries.removeIf { it.value == account.id }
        } else state.banned -= account.id
        JSONObject().put("user", JSONObject().put("id", account.id).put("banned", account.id in state.banned))
    }
    route("GET", "admin/app") { call ->
        admin(call)
        JSONObject().put("maintenance", maintenance)
    }
    route("PUT", "admin/app/maintenance") { call ->
        admin(call)
        val message = call.body.getString("message").takeIf { it.length <= 500 } ?: invalid()
        maintenance = JSONObject().put("enabled", call.body.getBoolean("enabled")).put("message", message)
        JSONObject().put("maintenance", maintenance)
    }

    route("GET", "admin/consoles") { call ->
        admin(call)
        call.page(state.consoles.map(::consoleJson), "consoles")
    }
    route("POST", "admin/consoles") { call ->
        admin(call)
        if (!call.body.has("name")) invalid()
        val console = AdminState.Console(state.ids.incrementAndGet())
        edit(console, call.body)
        state.consoles += console
        JSONObject().put("console", consoleJson(console))
    }
    route("GET", "admin/consoles/(\\d+)") { call -> JSONObject().put("console", consoleJson(console(call))) }
    route("PUT", "admin/consoles/(\\d+)") { call ->
        val console = console(call)
        synchronized(console) {
            if (call.body.has("expectedGeneration") && call.body.getLong("expectedGeneration") != console.generation)
                throw Refusal(409, "GENERATION_CHANGED", "کنسول در این فاصله تغییر کرده است .")
            edit(console, call.body)
            console.generation++
        }
        JSONObject().put("console", consoleJson(console))
    }
    route("POST", "admin/consoles/(\\d+)/probes") { call ->
        val console = console(call)
        val upstream = console.upstream ?: throw Refusal(409, "NO_UPSTREAM", "مسیر کنسول ثبت نشده است .")
        val reachable = runCatching {
            Socket().use { it.connect(InetSocketAddress(upstream.getString("host"), upstream.getInt("portBase")), 2_000) }
        }.isSuccess
        val probe = JSONObject().put("id", UUID.randomUUID().toString()).put("consoleId", console.id)
            .put("state", "finished").put("reachable", reachable).put("checkedAt", Instant.now().toString())
        state.probes[probe.getString("id")] = probe
        JSONObject().put("probe", probe)
    }
    route("GET", "admin/consoles/(\\d+)/probes/([0-9a-f-]{36})") { call ->
        val console = console(call)
        JSONObject().put("probe", state.probes[call.groups[2]]?.takeIf { it.getLong("consoleId") == console.id } ?: missing())
    }
    route("POST", "admin/consoles/(\\d+)/kick") { call ->
        val console = console(call)
        val session = sessions().firstOrNull { it.getString("id") == call.body.getString("sessionId") && it.getLong("consoleId") == console.id }
            ?: missing()
        if (session.getLong("generation") != call.body.getLong("generation")) throw Refusal(409, "GENERATION_CHANGED", "نشست در این فاصله تغییر کرده است .")
        end(session, "kicked")
        JSONObject().put("session", session)
    }
    route("GET", "admin/sessions/live") { call ->
        admin(call)
        JSONObject().put("sessions", JSONArray(sessions()))
    }
    route("POST", "admin/sessions/([0-9a-f-]{36})/end") { call ->
        admin(call)
        val session = sessions().firstOrNull { it.getString("id") == call.groups[1] } ?: missing()
        end(session, "admin")
        JSONObject().put("session", session)
    }
    route("GET", "admin/sessions") { call ->
        admin(call)
        val consoleId = call.query["consoleId"]?.toLong() ?: invalid()
        call.page(state.history.filter { it.getLong("consoleId") == consoleId }.reversed(), "sessions")
    }
    route("GET", "admin/payments") { call ->
        admin(call)
        val method = call.query["paymentMethod"]
        call.page(shop.orders.filter { method == null || it.getString("paymentMethod") == method }.reversed(), "payments")
    }
    route("GET", "admin/finance/options") { call ->
        admin(call)
        JSONObject().put("owners", JSONArray(accounts.values.sortedBy { it.id }.map { JSONObject().put("id", it.id).put("phone", it.phone) }))
            .put("consoles", JSONArray(state.consoles.map(::consoleJson)))
    }
    route("PUT", "admin/finance/consoles/(\\d+)/owner") { call ->
        val console = console(call)
        if (!call.body.has("ownerId")) invalid()
        owner(console, call.body)
        JSONObject().put("console", consoleJson(console))
    }

    fun grant(control: AdminState.Control) = JSONObject().put("session", JSONObject(control.session.toString())).put("leaseToken", control.token)
    route("POST", "admin/consoles/(\\d+)/control-sessions") { call ->
        val staff = admin(call)
        val console = console(call)
        val requestId = call.body.getString("requestId")
        val device = call.body.getString("deviceId")
        synchronized(state) {
            state.controls.values.firstOrNull { it.requestId == requestId && it.session.getLong("consoleId") == console.id }?.let {
                if (it.device != device) throw Refusal(403, "LEASE", "دسترسی به این نشست مجاز نیست .")
                return@route grant(it)
            }
            if (sessions().any { it.getLong("consoleId") == console.id } || console.profile == null)
                throw Refusal(409, "CONSOLE_BUSY", "کنسول برای مدیریت آماده نیست .")
            val session = JSONObject().put("id", UUID.randomUUID().toString()).put("mode", "admin").put("state", "active")
                .put("userId", staff.id).put("consoleId", console.id).put("consoleName", console.name)
                .put("generation", console.generation).put("transport", call.header("X-Stream-Transport") ?: "relay")
                .put("expiresAt", Instant.now().plusSeconds(60).toString())
            val control = AdminState.Control(session, UUID.randomUUID().toString(), device, requestId)
            state.controls[session.getString("id")] = control
            grant(control)
        }
    }
    fun control(call: Call): AdminState.Control {
        val control = state.controls[call.groups[1]] ?: missing()
        if (call.header("X-Lease-Token") != control.token || call.header("X-Device-Id") != control.device)
            throw Refusal(403, "LEASE", "دسترسی به این نشست مجاز نیست .")
        if (live(control.session) == null || Instant.parse(control.session.getString("expiresAt")).isBefore(Instant.now()))
            throw Refusal(410, "SESSION_ENDED", "نشست مدیریت کنسول پایان یافت .")
        return control
    }
    route("GET", "admin/console-control-sessions/([0-9a-f-]{36})/profile") { call ->
        val session = control(call).session
        state.profileGate?.await(10, TimeUnit.SECONDS)
        val console = state.consoles.first { it.id == session.getLong("consoleId") }
        JSONObject().put("config", console.profile).put("transport", JSONObject().put("kind", session.getString("transport"))
            .put("sessionId", session.getString("id")).put("consoleId", console.id).put("generation", session.getLong("generation")))
    }
    route("POST", "admin/console-control-sessions/([0-9a-f-]{36})/(heartbeat|end)") { call ->
        val session = control(call).session
        if (call.groups[2] == "end") end(session, "closed")
        else synchronized(session) { session.put("expiresAt", Instant.now().plusSeconds(60).toString()) }
        JSONObject().put("session", JSONObject(session.toString()))
    }
}
