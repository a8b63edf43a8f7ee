/*
 * Stand-in for the portal's sign-in and provisioning API that PortalRepository calls (a plain
 * sign-in service on 127.0.0.1 and an ephemeral port, not the real one). request-code makes a
 * challenge and a five-digit code, which it prints and keeps in lastCode as the SMS would bring
 * it; verify-code checks phone, challenge and code and issues a token with its expiry; session
 * checks the bearer token and gives config_revision; config gives the settings document. Point the
 * app at it with the system property com.belmeren.now.portal.url set to url.
 */
package com.belmeren.now.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class PortalServer(@Volatile var config: JSONObject = settings()) : Closeable {
    private class Challenge(val phone: String, val code: String, val expiresAt: Long)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    private val random = SecureRandom()
    private val challenges = ConcurrentHashMap<String, Challenge>()
    /** Token to its expiry in Unix seconds. */
    private val tokens = ConcurrentHashMap<String, Long>()
    private val calls = ConcurrentHashMap<String, AtomicInteger>()

    /** Seconds a challenge lives and seconds before another code may be asked for. */
    @Volatile var expiresIn = 120
    @Volatile var resendAfter = 60
    @Volatile var lastCode: String? = null

    val url: String get() = "http://127.0.0.1:${server.address.port}/remote-play-api.php"

    init {
        server.createContext("/remote-play-api.php") { exchange ->
            val (status, reply) = try {
                answer(exchange)
            } catch (_: Exception) {
                400 to failure("درخواست معتبر نیست .")
            }
            val bytes = reply.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /** How many times [action] was asked for. */
    fun calls(action: String): Int = calls[action]?.get() ?: 0

    /** Makes every issued token invalid, as a session ended on the portal. */
    fun revokeTokens() = tokens.clear()

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange): Pair<Int, JSONObject> {
        val action = exchange.requestURI.query.orEmpty().split('&')
            .firstOrNull { it.startsWith("action=") }?.removePrefix("action=").orEmpty()
        calls.getOrPut(action) { AtomicInteger() }.incrementAndGet()
        val now = System.currentTimeMillis() / 1_000L
        val body = exchange.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
        return when (action) {
            "request-code" -> {
                val phone = JSONObject(body).getString("phone")
                if (!Regex("09[0-9]{9}").matches(phone)) return 400 to failure("شماره موبایل معتبر نیست .")
                val id = hex(16)
                val code = (random.nextInt(90_000) + 10_000).toString()
                challenges[id] = Challenge(phone, code, now + expiresIn)
                lastCode = code
                println("portal stand-in: code $code for $phone")
                200 to JSONObject().put("ok", true).put("challenge_id", id)
                    .put("expires_in", expiresIn).put("resend_after", resendAfter)
            }
            "verify-code" -> {
                val request = JSONObject(body)
                val challenge = challenges[request.getString("challenge_id")]
                when {
                    challenge == null || challenge.phone != request.getString("phone") ->
                        400 to failure("درخواست ورود پیدا نشد . کد تازه بگیرید .")
                    now >= challenge.expiresAt -> 400 to failure("کد منقضی شده است . کد تازه بگیرید .")
                    challenge.code != request.getString("code") -> 400 to failure("کد وارد شده درست نیست .")
                    else -> {
                        challenges.remove(request.getString("challenge_id"))
                        val token = hex(32)
                        tokens[token] = now + 3_600
                        200 to JSONObject().put("ok", true).put("token", token).put("expires_at", now + 3_600)
                    }
                }
            }
            "session", "config" -> {
                val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
                val expiry = tokens[token]
                if (expiry == null || now >= expiry) return 401 to failure("نشست به پایان رسیده است . دوباره وارد شوید .")
                val config = config
                val reply = JSONObject().put("ok", true).put("config_revision", revision(config))
                200 to if (action == "config") reply.put("config", config) else reply
            }
            else -> 404 to failure("درخواست ناشناخته است .")
        }
    }

    private fun failure(message: String) = JSONObject().put("ok", false).put("message", message)

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    companion object {
        /** The wake credential the stand-in console expects, as rp_regist_key holds it. */
        const val CREDENTIAL = "12345678"
        /** rp_regist_key: the ASCII credential, zero-padded to 16 bytes. */
        val RP_REGIST_KEY: ByteArray = CREDENTIAL.toByteArray(Charsets.US_ASCII).copyOf(16)
        /** rp_key: the bytes 0xa0 to 0xaf. */
        val RP_KEY: ByteArray = ByteArray(16) { (0xa0 + it).toByte() }

        /**
         * A settings document of format version 2 for [hosts] PS5 consoles on 127.0.0.1 (server MAC
         * 02:00:00:00:00:0N), each with [routes] manual routes whose port bases are [portBase],
         * [portBase] + 10, ...
         */
        fun settings(hosts: Int = 1, routes: Int = 1, portBase: Int = 9295, wakePort: Int? = null): JSONObject {
            val registered = JSONArray()
            val manual = JSONArray()
            for (host in 1..hosts) {
                val mac = "02:00:00:00:00:%02x".format(host)
                registered.put(
                    JSONObject().put("target", "PS5").put("server_mac", mac).put("server_nickname", "Console $host")
                        .put("rp_regist_key", Base64.getEncoder().encodeToString(RP_REGIST_KEY))
                        .put("rp_key_type", 0).put("rp_key", Base64.getEncoder().encodeToString(RP_KEY))
                )
                for (route in 0 until routes) {
                    val entry = JSONObject().put("host", "127.0.0.1").put("server_mac", mac)
                        .put("external_port_base", portBase + route * 10)
                    if (wakePort != null) entry.put("external_wake_port", wakePort)
                    manual.put(entry)
                }
            }
            return JSONObject().put("format", "chiaki-settings").put("version", 2)
                .put("settings", JSONObject().put("registered_hosts", registered).put("manual_hosts", manual))
        }

        /** config_revision: the SHA-256 of the document's text, in lowercase hex. */
        fun revision(config: JSONObject): String =
            MessageDigest.getInstance("SHA-256").digest(config.toString().toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }
}
