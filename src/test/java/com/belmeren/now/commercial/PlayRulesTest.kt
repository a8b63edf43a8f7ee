/*
 * Unit checks of the rules beneath the flows: the headers, size cap and failure mapping PlayApi
 * applies to requests, rental hour parsing, checkout and payment-return checks, the Google login
 * steps, play profile validation, deadline alignment, the purchase recorder and the
 * restricted-access finish. Network cases run against a PlayServer with extra regex routes, and
 * the rest call the functions directly with JSON built in place.
 */
package com.belmeren.now.commercial

import android.net.Uri
import android.util.Base64
import com.belmeren.now.stubs.PlayServer
import com.belmeren.now.stubs.PortalServer
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayRulesTest {
    /**
     * Runs a suspend block to completion and returns the PlayFailure it must throw.
     */
    private fun failure(block: suspend () -> Any?): PlayFailure = assertThrows(PlayFailure::class.java) { runBlocking { block() } }

    @Test
    fun playApiHeadersSizeCapStatusAndExpectedAuth() = PlayServer().serveApp().use { server ->
        val context = RuntimeEnvironment.getApplication()
        val api = PlayApi(context)
        // English is stored for the guest and fa for account 7, so the header checks can tell
        // whose choice was sent.
        amnSyncLanguage(context, AmnLanguagePolicy("fa", null, true), null, "en")
        amnSyncLanguage(context, AmnLanguagePolicy("fa", null, true), 7, "fa")
        // groups[1] is the captured number. size replies with that many space bytes, and status
        // replies with that code and nothing else.
        server.route("GET", "size/([0-9]+)") { call -> PlayServer.Reply(200, bytes = ByteArray(call.groups[1].toInt()) { 32 }, type = "text/plain") }
        server.route("GET", "status/([0-9]+)") { call -> PlayServer.Reply(call.groups[1].toInt()) }
        // Any failure from block is ignored, so headers can be checked on refused calls too. The
        // last recorded call must be on path.
        fun sent(path: String, block: suspend () -> Any?): PlayServer.Call {
            runCatching { runBlocking { block() } }
            return server.calls.last().also { assertEquals(path, it.path) }
        }
        // Unsigned: the guest's language on the locale routes only.
        assertEquals("en", sent("auth/request") { api.request("auth/request", JSONObject(), auth = false) }.header("X-Rent-Locale"))
        // rentals is not a locale route, so even the guest's language is left off.
        assertNull(sent("rentals") { api.request("rentals", auth = false) }.header("X-Rent-Locale"))
        // Signed: the account's own language, and none while the account id is not stored.
        api.store.edit { it.put("token", "t1") }
        // A token with no stored account id sends no locale header.
        assertNull(sent("wallet/orders") { api.request("wallet/orders", JSONObject()) }.header("X-Rent-Locale"))
        api.store.edit { it.put("amnSupportUserId", 7) }
        assertEquals("fa", sent("wallet/orders/o1/receipt") { api.request("wallet/orders/o1/receipt") }.header("X-Rent-Locale"))
        // The device id goes with the listed routes and lease calls only.
        assertEquals(api.store.device(), sent("auth/logout") { api.request("auth/logout", JSONObject()) }.header("X-Device-Id"))
        assertNull(sent("wallet/orders") { api.request("wallet/orders", JSONObject()) }.header("X-Device-Id"))
        // A lease in rental mode sends the device id, the lease token as X-Lease-Token and
        // direct-v1 to sessions/s1/heartbeat.
        val lease = sent("sessions/s1/heartbeat") { api.sessionCall(JSONObject().put("id", "s1").put("token", "l1").put("mode", "rental"), "heartbeat") }
        assertEquals(listOf(api.store.device(), "l1", "direct-v1"), listOf("X-Device-Id", "X-Lease-Token", "X-Stream-Transport").map(lease::header))
        // An id with path characters is refused before anything is sent.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { api.sessionCall(JSONObject().put("id", "../x"), "end") } }
        // A reply of exactly 2 MiB is read; one byte more is an IOException, not a refusal.
        runBlocking { api.request("size/2097152") }
        val large = assertThrows(IOException::class.java) { runBlocking { api.request("size/2097153") } }
        assertFalse(large is PlayFailure)
        // The server refuses the unknown token t1, and the failure carries 401 with code login.
        val refused = failure { api.request("rentals/start", JSONObject().put("hours", 1)) }
        assertEquals(listOf(401, "login"), listOf(refused.status, refused.code))
        // A 500 with no body gives an empty code and a fixed fallback message.
        val empty = failure { api.request("status/500") }
        assertEquals(listOf(500, "", "ارتباط با سرور انجام نشد ."), listOf(empty.status, empty.code, empty.message))
        // expectedAuth refuses before sending once the stored token is another.
        val calls = server.calls.size
        // The stored token is t1, so expecting t0 fails with 401 and the call count stays the
        // same.
        assertEquals(401, failure { api.accountRequest("auth/me", "t0") }.status)
        assertEquals(calls, server.calls.size)
    }

    @Test
    fun rentalHoursAndWholeStoredHours() {
        // 2.0 is taken as the whole number 2, stored as a Long; fractions, zero, negatives and
        // numeric strings are refused.
        assertEquals(2L, rentalHours(JSONObject().put("hours", 2.0)).get("hours"))
        for (hours in listOf<Any>(2.5, 0, -1, "2")) {
            assertThrows(IllegalArgumentException::class.java) { rentalHours(JSONObject().put("hours", hours)) }
        }
        // "all" takes expectedSeconds along unless omitExpected drops it. A missing value throws
        // JSONException, and zero is refused.
        assertEquals(7200.0, rentalHours(JSONObject().put("hours", "all").put("expectedSeconds", 7200)).getDouble("expectedSeconds"), 0.0)
        assertFalse(rentalHours(JSONObject().put("hours", "all"), omitExpected = true).has("expectedSeconds"))
        assertThrows(JSONException::class.java) { rentalHours(JSONObject().put("hours", "all")) }
        assertThrows(IllegalArgumentException::class.java) { rentalHours(JSONObject().put("hours", "all").put("expectedSeconds", 0)) }
        // Seconds are floored to hours: 7,199 / 3,600 gives 1 and 7,200 gives 2. Negative, NaN and
        // infinite values are refused.
        assertEquals(listOf(0, 1, 2), listOf(0.0, 7199.0, 7200.0).map(::wholeStoredHours))
        for (seconds in listOf(-1.0, Double.NaN, Double.POSITIVE_INFINITY)) {
            assertThrows(IllegalArgumentException::class.java) { wholeStoredHours(seconds) }
        }
    }

    @Test
    fun checkoutUriAndPaymentReturn() {
        // What PlayFlowsTest's purchase does not reach: orders without a checkout, foreign tickets and hosts, other returns.
        fun order(url: Any?, status: String = "pending") = JSONObject().put("id", "o1").put("status", status).put("checkoutUrl", url ?: JSONObject.NULL)
        // The ticket is a URL-safe Base64 payload naming order o2, a dot and a 43-character tail,
        // so it does not match order o1.
        val ticket = "https://checkout-host.example/rent-ps5?ticket=" +
            Base64.encodeToString("""{"orderId":"o2"}""".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) + "." + "a".repeat(43)
        // A paid order has no checkout even with a well-formed gateway URL, and a null or blank
        // url gives none either.
        assertNull(checkoutUri(order("https://payment.zarinpal.com/pg/StartPay/" + "A".repeat(36), "paid")))
        assertNull(checkoutUri(order(null)))
        assertNull(checkoutUri(order(" ")))
        // Refused: a ticket for another order, a ticket with a different payload, and the gateway
        // path on a foreign host.
        for (url in listOf(ticket, "https://checkout-host.example/rent-ps5?ticket=AAAA." + "a".repeat(43), "https://evil.example/pg/StartPay/" + "A".repeat(36))) {
            assertThrows(IllegalArgumentException::class.java) { checkoutUri(order(url)) }
        }
        // A plain http scheme or a longer path is not a verified return, and neither is null.
        for (back in listOf("http://pay-return.example/open/payment", "https://pay-return.example/open/payments")) {
            assertFalse(back, isVerifiedPaymentTarget(Uri.parse(back)))
        }
        assertFalse(isVerifiedPaymentTarget(null))
    }

    @Test
    fun googleLoginTrustChecksFailAndRetry() {
        val state = JSONObject()
        var now = 1_000L
        var reply = JSONObject()
        val sent = mutableListOf<JSONObject>()
        // The editor applies each change to the same state object. The sender records every body
        // and throws the reply's fail entry when it is an IOException, which PlayFailure is. The
        // clock reads now.
        val login = AmnGoogleLogin("https://play.example/api/v1", { state }, { it(state) }, { _, body, _ ->
            sent += body
            (reply.opt("fail") as? IOException)?.let { throw it }
            reply
        }, { now })
        val requestId = "0f0e0d0c-0b0a-4908-8706-050403020100"
        val good = JSONObject().put("requestId", requestId).put("expiresIn", 600).put("url", "https://play.example/api/v1/auth/google/start?mobile=" + "m".repeat(43))
        // Each variant must make start throw: another host, an extra query parameter, a path
        // outside the base, an uppercase request id, and expiresIn of 0 or 601.
        val untrusted = listOf(
            "url" to "https://other.example/api/v1/auth/google/start?mobile=" + "m".repeat(43),
            "url" to "https://play.example/api/v1/auth/google/start?mobile=" + "m".repeat(43) + "&x=1",
            "url" to "https://play.example/auth/google/start?mobile=" + "m".repeat(43),
            "requestId" to requestId.uppercase(), "expiresIn" to 0, "expiresIn" to 601,
        )
        for ((key, value) in untrusted) {
            reply = JSONObject(good.toString()).put(key, value)
            assertThrows(key, IllegalStateException::class.java) { runBlocking { login.start(false) } }
        }
        assertThrows(IllegalStateException::class.java) { runBlocking { login.start(true) } }
        reply = good
        runBlocking { login.start(false) }
        assertEquals("waiting", login.status())
        // Only the app's own scheme is accepted as the return; the https form is refused.
        assertFalse(login.acceptReturn("https://play/google?receipt=$requestId." + "r".repeat(43)))
        assertTrue(login.acceptReturn("rentcloudnow://play/google?receipt=$requestId." + "r".repeat(43)))
        // A server failure marks the login for retry; finish waits until retry clears it.
        reply = JSONObject().put("fail", PlayFailure(500, "", "x"))
        assertEquals("اتصال برای تکمیل ورود با Google برقرار نشد . دوباره تلاش کنید .", runBlocking { login.finish() })
        assertEquals("retry", login.status())
        // While the status is retry, finish returns null.
        assertNull(runBlocking { login.finish() })
        login.retry()
        reply = JSONObject().put("token", "g1")
        assertNull(runBlocking { login.finish() })
        // The request id that is sent is the whole receipt: the id, a dot and the tail. The token
        // lands in state and the status clears.
        assertEquals("$requestId." + "r".repeat(43), sent.last().getString("requestId"))
        assertEquals("g1", state.getString("token"))
        assertNull(login.status())
        // A refusal ends the login with its message; an expired one ends it without a request.
        state.remove("token")
        reply = good
        runBlocking { login.start(false) }
        login.acceptReturn("rentcloudnow://play/google?receipt=$requestId." + "r".repeat(43))
        reply = JSONObject().put("fail", PlayFailure(400, "GOOGLE_CANCELLED", "x"))
        // GOOGLE_CANCELLED maps to its own message and ends the login.
        assertEquals("ورود با Google لغو شد .", runBlocking { login.finish() })
        assertNull(login.status())
        reply = good
        runBlocking { login.start(false) }
        // Moving the clock 600,000 ms, the full 600 seconds, counts as expired: finish sends
        // nothing and removes the pending entry.
        now += 600_000
        val requests = sent.size
        assertEquals("مهلت ورود با Google به پایان رسید . دوباره شروع کنید .", runBlocking { login.finish() })
        assertEquals(requests, sent.size)
        assertFalse(state.has("amnGooglePending"))
    }

    @Test
    fun playProfileChecksAndAlignedDeadline() {
        // The session and the descriptor share id, console and generation, so each refused case
        // changes exactly one of them.
        val session = JSONObject().put("id", "s1").put("mode", "play").put("consoleId", 1).put("generation", 2)
        fun descriptor() = JSONObject().put("sessionId", "s1").put("consoleId", 1).put("generation", 2)
        fun relayed(config: JSONObject = PortalServer.settings()) = JSONObject().put("config", config).put("relay", descriptor())
        // A relay profile is not direct, while a rental with a transport of kind DIRECT_TRANSPORT
        // is.
        assertFalse(validatePlayProfile(relayed(), session, "s1").direct)
        val rental = JSONObject(session.toString()).put("mode", "rental")
        val direct = JSONObject().put("config", PortalServer.settings()).put("transport", descriptor().put("kind", DIRECT_TRANSPORT))
        assertTrue(validatePlayProfile(direct, rental, "s1").direct)
        // Pointing the manual host at another address makes the route remote, which is refused.
        val remote = PortalServer.settings().apply { getJSONObject("settings").getJSONArray("manual_hosts").getJSONObject(0).put("host", "10.0.0.2") }
        val refused = mapOf(
            "relay with transport" to { validatePlayProfile(relayed().put("transport", JSONObject()), session, "s1") },
            "remote route" to { validatePlayProfile(relayed(remote), session, "s1") },
            "two consoles" to { validatePlayProfile(relayed(PortalServer.settings(hosts = 2)), session, "s1") },
            "other lease" to { validatePlayProfile(relayed(), session, "s2") },
            "other generation" to { validatePlayProfile(relayed().put("relay", descriptor().put("generation", 3)), session, "s1") },
            "rental relayed" to { validatePlayProfile(relayed(), rental, "s1") },
        )
        refused.forEach { (case, check) -> assertThrows(case, IllegalArgumentException::class.java) { check() } }
        // Expected values are the gap from end to server time plus 5,000: half an hour gives
        // 1,800,000 + 5,000. With server time unreadable the local clock stands in, giving 60,000
        // + 5,000, and an end already past gives just 5,000.
        assertEquals(1_805_000L, alignedDeadline("2026-01-01T10:30:00Z", "2026-01-01T10:00:00Z", 0, 5_000))
        assertEquals(65_000L, alignedDeadline("2026-01-01T10:01:00Z", "null", java.time.Instant.parse("2026-01-01T10:00:00Z").toEpochMilli(), 5_000))
        assertEquals(5_000L, alignedDeadline("2026-01-01T09:00:00Z", "2026-01-01T10:00:00Z", 0, 5_000))
    }

    @Test
    fun purchaseRecorderKeepsTheRequestOnlyForAPendingOrderWithoutLink() {
        // The recorder always writes the order id under key, and keeps purchaseRequest only for
        // key order, no link and status pending.
        fun kept(key: String, link: Uri?, status: String): Boolean {
            val data = JSONObject().put("purchaseRequest", JSONObject())
            PurchaseRecorder(key, "o1", link, JSONObject().put("status", status))(data)
            assertEquals("o1", data.getString(key))
            return data.has("purchaseRequest")
        }
        assertTrue(kept("order", null, "pending"))
        assertFalse(kept("order", Uri.parse("https://payment.zarinpal.com/pg/StartPay/x"), "pending"))
        assertFalse(kept("order", null, "paid"))
        assertFalse(kept("transfer", null, "pending"))
    }

    @Test
    fun finishingRestrictedAccess() {
        // Records the order in which the three steps run. Every case returns normally, so none of
        // the failures escapes.
        fun run(leased: Boolean, pending: Exception? = null, cancel: Exception? = null): List<String> {
            val steps = mutableListOf<String>()
            runBlocking {
                amnFinishRestrictedAccess(leased, { steps += "pending"; pending?.let { throw it } },
                    { steps += "cancel"; cancel?.let { throw it } }, { steps += "logout" })
            }
            return steps
        }
        // With a lease, only the pending step runs. Without one, cancel and logout follow it.
        assertEquals(listOf("pending"), run(leased = true))
        assertEquals(listOf("pending", "cancel", "logout"), run(leased = false))
        // A 401 on pending skips cancel but still logs out. A 500 or a plain IOException stops
        // everything after pending.
        assertEquals(listOf("pending", "logout"), run(leased = false, pending = PlayFailure(401, "login", "x")))
        assertEquals(listOf("pending"), run(leased = false, pending = PlayFailure(500, "", "x")))
        assertEquals(listOf("pending"), run(leased = true, pending = IOException()))
        // A failing cancel stops before logout.
        assertEquals(listOf("pending", "cancel"), run(leased = false, cancel = PlayFailure(403, "", "x")))
    }
}
