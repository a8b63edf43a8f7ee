/*
 * Drives whole user flows under Robolectric through a BridgePage. Each test sends bridge messages
 * by name with page.data, page.post or page.send, then checks the calls the PlayServer recorded
 * and what the activity controller's store holds afterwards. signIn registers a phone with the
 * code the server's shop issued last and returns the matching account, so most tests start from
 * it. Tests that open a stream go through streamOpened, which keeps the transport in a field. stop
 * closes that transport and the page, and resets the application locales, after every test.
 */
package com.belmeren.now.commercial

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.belmeren.now.lib.ConnectInfo
import com.belmeren.now.stream.StreamActivity
import com.belmeren.now.stubs.PlayServer
import com.belmeren.now.stubs.shop
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayFlowsTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own page. server, activity
     * and store are getters, so each use reads through that page.
     */
    private val page = BridgePage()
    private val server get() = page.server
    private val activity get() = page.activity
    private val store get() = activity.controller.api.store
    /**
     * Only streamOpened sets this. It stays null in tests that never open a stream, so stop skips
     * the close there.
     */
    private var transport: PlayTransport? = null

    @After
    fun stop() {
        transport?.close()
        page.close()
        // Application locales are process-wide, and the language test sets them to English, so
        // they are reset here to keep the next test from inheriting that choice.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
    }

    private fun signIn(phone: String = "09120000001"): PlayServer.Account {
        // The challengeId from sign-in is spent by sign-in-register together with shop.lastCode,
        // the code the server issued most recently. single throws unless exactly one account has
        // this phone.
        val challenge = page.data("sign-in", JSONObject().put("phone", phone)).getString("challengeId")
        page.data("sign-in-register", JSONObject().put("challengeId", challenge).put("code", server.shop.lastCode).put("name", "Sara"))
        return server.accounts.values.single { it.phone == phone }
    }

    /** The stream screen the last start opened, with its transport. */
    private fun streamOpened(): Intent {
        // nextStartedActivity takes the next started intent off the shadow's queue. The checks
        // make sure its transport id finds a live PlayTransport whose console name and external
        // port base match the intent's extras.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(StreamActivity::class.java.name, intent.component!!.className)
        transport = PlayTransport.find(intent.getStringExtra("play_transport")!!)
        assertEquals(transport!!.consoleName, intent.getStringExtra("console_name"))
        @Suppress("DEPRECATION")
        assertEquals(transport!!.info.externalPortBase, intent.getParcelableExtra<ConnectInfo>("connect_info")!!.externalPortBase)
        return intent
    }

    @Test
    fun phoneSignInRegistersVerifiesAndLogsOut() {
        // The phone is written in Persian digits. The later sign-in with ASCII digits reports
        // registered, so both forms are read as the same phone.
        val asked = page.data("sign-in", """{"phone":"۰۹۱۲۰۰۰۰۰۰۱"}""")
        assertFalse(asked.getBoolean("registered"))
        // post is used where a refusal is expected, so the failure reply can be read; the code "1"
        // is not the issued one.
        val wrong = page.post("sign-in-register", JSONObject().put("challengeId", asked.getString("challengeId")).put("code", "1").put("name", "Sara"))
        assertEquals("CODE_INVALID", wrong.getString("code"))
        val registered = page.data("sign-in-register",
            JSONObject().put("challengeId", asked.getString("challengeId")).put("code", server.shop.lastCode).put("name", "Sara"))
        val account = server.accounts.values.single()
        assertEquals(account.id, registered.getJSONObject("user").getLong("id"))
        // Registering both stores the account id and saves a token that the server maps back to
        // the same account.
        assertEquals(account.id, store.read().getLong("amnSupportUserId"))
        val token = store.read().getString("token")
        assertEquals(account.id, server.tokens[token])
        // Logout drops the push registrations while still signed in, then the token.
        store.edit { it.put("amnRentalToken", "push-1") }
        page.data("logout")
        // Logout sends a DELETE for that push token to rentals/reminder-devices and calls
        // auth/logout with the device id. The server then forgets the token, and the store loses
        // both token and user id.
        val dropped = server.calls.single { it.path == "rentals/reminder-devices" }
        assertEquals("DELETE" to "push-1", dropped.method to dropped.body.getString("token"))
        assertEquals(store.device(), server.callsTo("auth/logout").single().header("X-Device-Id"))
        assertFalse(server.tokens.containsKey(token))
        assertFalse(store.read().has("token") || store.read().has("amnSupportUserId"))
        // The phone has an account now, so its code is verified.
        val again = page.data("sign-in", """{"phone":"09120000001"}""")
        assertTrue(again.getBoolean("registered"))
        // A registered phone goes through sign-in-verify with just the code, with no name, and
        // ends signed in as the same account.
        assertTrue(page.data("sign-in-verify", JSONObject().put("challengeId", again.getString("challengeId")).put("code", server.shop.lastCode))
            .getBoolean("signedIn"))
        assertEquals(account.id, store.read().getLong("amnSupportUserId"))
    }

    /** What the stand-in's Google page gives back: the return link. */
    private fun visit(url: String) = URL(url).readText()

    @Test
    fun googleLinkAndSignInReturnThroughTheDeepLink() {
        val account = signIn()
        // With link set while signed in, the start reply's url is what the activity opens. The
        // status stays waiting, and finish has no message, until the deep link comes back.
        val link = page.data("google-start", """{"link":true}""").getString("url")
        assertEquals(link, shadowOf(activity).nextStartedActivity.dataString)
        assertEquals("waiting", page.data("google-status").getString("status"))
        assertTrue(page.data("google-finish").isNull("message"))
        // Delivering the return link through newIntent is what lets the next google-finish report
        // the link message.
        page.screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(visit(link))))
        assertEquals("حساب Google متصل شد .", page.data("google-finish").getString("message"))
        page.data("logout")
        page.data("google-start")
        // After logout, a started login is dropped by google-cancel, which leaves no status.
        assertTrue(page.data("google-cancel").isNull("status"))
        val login = page.data("google-start").getString("url")
        // A fresh start whose return comes back signs in, with no status left, as the account that
        // was linked earlier.
        page.screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(visit(login))))
        val finished = page.data("google-finish")
        assertTrue(finished.getBoolean("signedIn") && finished.isNull("status"))
        assertEquals(account.id, store.read().getLong("amnSupportUserId"))
    }

    @Test
    fun languageChoiceIsKeptPerAccountAndSentWithTheLocaleRoutes() {
        // Chosen while signed out, the language sets the application locales and is sent as
        // X-Rent-Locale on auth/request.
        assertEquals("en", page.data("language", """{"language":"en"}""").getString("language"))
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        val account = signIn()
        assertEquals("en", server.callsTo("auth/request").single().header("X-Rent-Locale"))
        assertEquals("en", page.data("language", """{"language":"en"}""").getString("language"))
        // A card-transfer purchase is used only to produce a wallet/orders call, whose locale
        // header is checked.
        page.data("purchase-start", """{"packageId":"hours-1","paymentMethod":"card_transfer"}""")
        assertEquals("en", server.callsTo("wallet/orders").single().header("X-Rent-Locale"))
        // A locked language wins over the account's choice.
        server.language = JSONObject().put("defaultLocale", "fa").put("lockedLocale", "fa").put("canChooseLanguage", false)
        // The reply follows the locked locale, yet the account's stored choice keeps English for
        // when the lock is lifted.
        assertEquals("fa", page.data("language", """{"language":"en"}""").getString("language"))
        assertEquals("en", amnSelectedLanguage(activity, account.id))
    }

    @Test
    fun playStartsARelayedStreamBeatsAndEnds() {
        val account = signIn()
        // With no balance, play-start is refused with 402 and no startRequest is left in the
        // store.
        assertEquals(402, page.post("play-start").getInt("status"))
        assertFalse(store.read().has("startRequest"))
        account.balanceSeconds = 3_600
        val id = page.data("play-start").getJSONObject("session").getString("id")
        streamOpened()
        assertEquals(id, transport!!.id)
        // A play session is relayed, so the transport's external port base differs from the
        // console's own.
        assertNotEquals(server.shop.consolePortBase, transport!!.info.externalPortBase)
        assertEquals(id, store.read().getJSONObject("lease").getString("id"))
        assertFalse(store.read().has("startRequest"))
        // While a lease is open, a second play-start is refused with a message.
        assertEquals("نشست باز این دستگاه را ابتدا ببندید .", page.post("play-start").getString("message"))
        // The guard gets stub callbacks. nativeState(true) starts heartbeats, and until polls
        // until the first one arrives, carrying sequence 1.
        val guard = PlayStreamGuard(activity.controller, transport!!, { 0 }, {}, {}, {})
        guard.nativeState(true)
        until("heartbeat") { server.callsTo("sessions/$id/heartbeat").isNotEmpty() }
        assertEquals(1, server.callsTo("sessions/$id/heartbeat").first().body.getLong("sequence"))
        // The close order is beforeNativeClose, closing the transport, then end. end sends the
        // lease token as X-Lease-Token, clears the lease and leaves the server session null.
        guard.beforeNativeClose()
        transport!!.close()
        val token = store.read().getJSONObject("lease").getString("token")
        page.data("end")
        assertEquals(token, server.callsTo("sessions/$id/end").single().header("X-Lease-Token"))
        assertFalse(store.read().has("lease"))
        assertNull(account.session)
    }

    @Test
    fun rentalNeedsTimeThenStreamsDirectExtendsAndStops() {
        val account = signIn()
        // With no balance, a one-hour rental is refused with a message, and no rentalRequest is
        // kept.
        val refused = page.post("rental-start", """{"hours":1}""")
        assertEquals("موجودی زمان برای این انتخاب کافی نیست .", refused.getString("message"))
        assertFalse(store.read().has("rentalRequest"))
        account.balanceSeconds = 3 * 3_600L
        // 3 × 3,600 seconds of balance is reported as 3 whole hours.
        assertEquals(3, page.data("rentals").getInt("wholeHours"))
        val id = page.data("rental-start", """{"hours":1}""").getJSONObject("session").getString("id")
        streamOpened()
        // Rentals stream direct: the start carries X-Stream-Transport direct-v1, and the transport
        // uses the console's own port base.
        assertEquals("direct-v1", server.callsTo("rentals/start").last().header("X-Stream-Transport"))
        assertEquals(server.shop.consolePortBase, transport!!.info.externalPortBase)
        assertEquals("rental", store.read().getJSONObject("lease").getString("mode"))
        assertFalse(store.read().has("rentalRequest"))
        val guard = PlayStreamGuard(activity.controller, transport!!, { 0 }, {}, {}, {})
        // extend(1) moves the rental clock's server end to the session's new rentalEndsAt. The
        // balance goes 10,800 − 3,600 for the start − 3,600 for the extension = 3,600.
        runBlocking { guard.extend(1) }
        assertEquals(Instant.parse(account.session!!.getString("rentalEndsAt")).toEpochMilli(), transport!!.rentalClock!!.serverEnd)
        assertEquals(3_600L, account.balanceSeconds)
        // Closing the stream stores the rental stop and sends it.
        guard.afterNativeClose(false) {}
        // The wait lasts until the end call is seen and the stored stoppedRental is gone, so the
        // stop was both sent and cleared.
        until("rental stop") { server.callsTo("sessions/$id/end").isNotEmpty() && !store.read().has("stoppedRental") }
        assertEquals("direct-v1", server.callsTo("sessions/$id/end").single().header("X-Stream-Transport"))
    }

    @Test
    fun purchaseOpensTheCheckoutAndAcceptsOnlyTheVerifiedReturn() {
        signIn()
        // send returns a request id without waiting. answer hands back the started intent, which
        // must be an auth-tab launch, with back as the result's data. reply(id) then gives the
        // bridge answer, and the order's checkoutUri must equal the data that was opened.
        fun checkout(payload: String, back: String): JSONObject {
            val id = page.send("purchase-start", payload)
            val started = page.answer(data = Intent().setData(Uri.parse(back)))
            assertTrue(started.getBooleanExtra("androidx.browser.auth.extra.LAUNCH_AUTH_TAB", false))
            return page.reply(id).getJSONObject("data").also { assertEquals(started.data, checkoutUri(it.getJSONObject("order"))) }
        }
        // A return with an explicit port and no status counts as not returned. The order id is
        // still stored, and purchaseRequest is dropped.
        val gateway = checkout("""{"packageId":"hours-1","paymentMethod":"online_gateway"}""", "https://pay-return.example:443/open/payment")
        assertFalse(gateway.getBoolean("returned"))
        val order = gateway.getJSONObject("order").getString("id")
        assertEquals(order, store.read().getString("order"))
        assertFalse(store.read().has("purchaseRequest"))
        // A return with status=OK counts as returned. The order is then fetched exactly once and
        // is still pending, and the stored order becomes this latest one.
        val ticket = checkout("""{"packageId":"rent-ps5-2","paymentMethod":"online_gateway"}""", "https://pay-return.example/open/payment?status=OK")
        assertTrue(ticket.getBoolean("returned"))
        val rental = ticket.getJSONObject("order").getString("id")
        assertEquals(1, server.callsTo("wallet/orders/$rental").size)
        assertEquals("pending", page.data("purchase-status").getJSONObject("order").getString("status"))
        assertEquals(rental, store.read().getString("order"))
        // Transfers and USDT orders go on with their own handlers.
        val transfer = page.data("purchase-start", """{"packageId":"hours-5","paymentMethod":"card_transfer"}""")
        // A transfer order's id comes back as transferId, and a crypto order shows up first in
        // amn-usdt-list.
        assertEquals(transfer.getJSONObject("order").getString("id"), transfer.getString("transferId"))
        val invoice = page.data("purchase-start", """{"packageId":"hours-5","paymentMethod":"crypto_usdt"}""")
        assertEquals(invoice.getJSONObject("order").getString("id"), page.data("amn-usdt-list").getJSONArray("orders").getJSONObject(0).getString("id"))
        // Neither of these methods opens an activity for a result or replaces the stored gateway
        // order.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertFalse(store.read().has("purchaseRequest"))
        assertEquals(rental, store.read().getString("order"))
    }

    @Test
    fun aRestrictedAccountEndsItsLeaseAndIsSignedOut() {
        val account = signIn()
        // An account read that is still signed in clears a stored restriction.
        store.edit { it.put("restriction", "earlier") }
        assertTrue(page.data("account").getBoolean("signedIn"))
        assertFalse(store.read().has("restriction"))
        account.balanceSeconds = 3_600
        val id = page.data("play-start").getJSONObject("session").getString("id")
        streamOpened()
        transport!!.close()
        // Once the server marks the account restricted, the next account read signs out, ends the
        // open lease exactly once and removes both token and lease.
        account.restriction = "حساب کاربری شما مسدود شده است . برای اطلاعات بیشتر با پشتیبانی تماس بگیرید ."
        assertFalse(page.data("account").getBoolean("signedIn"))
        assertEquals(1, server.callsTo("sessions/$id/end").size)
        assertFalse(store.read().has("token") || store.read().has("lease"))
    }
}
