/*
 * Runs administration actions from the page against the server's administration and shop state.
 * The long test first shows a signed-in customer refused with 403. It then signs in the first
 * account and works through users, bans, maintenance, a console made from a picked profile,
 * generation-checked edits, probes, live sessions, payments and ownership. It ends by showing that
 * the banned customer cannot sign in again. The second test calls amnConsoleOwner and
 * amnConsoleEdit directly to pin down how they normalize and validate bodies. upstream is a real
 * loopback listener the console points at, closed in stop before the page.
 */
package com.belmeren.now.commercial

import android.content.Intent
import com.belmeren.now.stubs.PortalServer
import com.belmeren.now.stubs.administration
import com.belmeren.now.stubs.shop
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayAdministrationTest {
    private val page = BridgePage()
    /**
     * Port 0 picks a free port; the console's portBase is set to it, so a probe has something to
     * reach.
     */
    private val upstream = ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"))

    @After
    fun stop() {
        upstream.close()
        page.close()
    }

    /**
     * Builds an active play session on the given console and generation, with a random id.
     */
    private fun session(consoleId: Long, generation: Long) = JSONObject().put("id", UUID.randomUUID().toString())
        .put("mode", "play").put("state", "active").put("consoleId", consoleId).put("generation", generation)

    @Test
    fun administrationFromThePage() {
        val admin = page.server.account("09120000001")
        val customer = page.signIn("09120000002")
        page.order("card_transfer")
        page.order("crypto_usdt")
        // 403 because the customer is the one signed in.
        assertEquals(403, page.post("admin-users").getInt("status"))
        page.signIn(admin.phone)
        // Both accounts made so far are listed.
        assertEquals(2, page.data("admin-users").getJSONArray("users").length())
        page.data("admin-set-ban", JSONObject().put("id", customer.id).put("banned", true))
        // The ban removes the customer's sign-in tokens from the server.
        assertFalse(customer.id in page.server.tokens.values)
        page.data("admin-set-maintenance", JSONObject().put("enabled", true).put("message", "به روز رسانی"))
        assertEquals("به روز رسانی", page.data("admin-maintenance").getJSONObject("maintenance").getString("message"))
        assertTrue(page.server.maintenance.getBoolean("enabled"))

        // A console made from a picked connection profile, then renamed.
        val picking = page.send("amn-admin-console-pick")
        // The picker is answered with a JSON connection profile from PortalServer.settings; the
        // reply hands back a profileId for the save.
        page.answer(data = Intent().setData(Documents.put(page.activity, "console.json", "application/json", PortalServer.settings().toString().toByteArray())))
        val profileId = page.reply(picking).getJSONObject("data").getString("profileId")
        // A NULL id creates a new console; the name and host are trimmed, as the stored upstream
        // shows.
        val created = page.data("amn-admin-console-save", JSONObject().put("id", JSONObject.NULL).put("name", " Console A ")
            .put("upstream", JSONObject().put("host", " 127.0.0.1 ").put("portBase", upstream.localPort)).put("profileId", profileId))
            .getJSONObject("console")
        val id = created.getLong("id")
        assertTrue(created.getBoolean("hasProfile"))
        assertEquals("127.0.0.1", page.server.administration.consoles.single().upstream!!.getString("host"))
        // The profile went with the save and is gone.
        assertFalse(page.post("amn-admin-console-save", JSONObject().put("id", id).put("profileId", profileId)).getBoolean("ok"))
        // expectedGeneration 1 matches, so the rename succeeds and the generation becomes 2. A
        // second save still expecting 1 then gets 409.
        page.data("amn-admin-console-save", JSONObject().put("id", id).put("name", "Console B").put("expectedGeneration", 1))
        assertEquals(409, page.post("amn-admin-console-save", JSONObject().put("id", id).put("online", true).put("expectedGeneration", 1)).getInt("status"))
        assertEquals("Console B", page.data("admin-consoles").getJSONArray("consoles").getJSONObject(0).getString("name"))
        assertEquals(2, page.data("amn-admin-console-detail", JSONObject().put("id", id)).getJSONObject("console").getInt("generation"))
        // A probe is started, then its status is read by the returned probe id.
        val probe = page.data("amn-admin-console-probe", JSONObject().put("id", id)).getJSONObject("probe")
        assertTrue(page.data("amn-admin-console-probe-status", JSONObject().put("id", id).put("probeId", probe.getString("id")))
            .getJSONObject("probe").getBoolean("reachable"))

        // Live sessions: one kicked from its console, one ended.
        val played = session(id, 4).also { customer.session = it }
        val other = page.server.account("09120000003").apply { session = session(id, 1) }
        assertEquals(2, page.data("amn-admin-live").getJSONArray("sessions").length())
        // A kick naming generation 3 does not match the session's 4 and gets 409; the matching
        // kick clears the customer's session.
        assertEquals(409, page.post("admin-kick", JSONObject().put("id", id).put("sessionId", played.getString("id")).put("generation", 3)).getInt("status"))
        page.data("admin-kick", JSONObject().put("id", id).put("sessionId", played.getString("id")).put("generation", 4))
        assertNull(customer.session)
        page.data("amn-admin-session-end", JSONObject().put("id", other.session!!.getString("id")))
        assertEquals(0, page.data("amn-admin-live").getJSONArray("sessions").length())
        val history = page.data("amn-admin-console-history", JSONObject().put("id", id)).getJSONArray("sessions")
        // The admin-ended session, which ended later, is listed before the kicked one.
        assertEquals(listOf("admin", "kicked"), (0 until history.length()).map { history.getJSONObject(it).getString("endReason") })

        // One payment for each of the two orders; the method filter keeps only the card transfer.
        assertEquals(2, page.data("amn-admin-payments").getJSONArray("payments").length())
        assertEquals("card_transfer", page.data("amn-admin-payments", JSONObject().put("method", "card_transfer"))
            .getJSONArray("payments").getJSONObject(0).getString("paymentMethod"))
        assertEquals(1, page.data("amn-admin-transfer-records").getJSONArray("transfers").length())
        assertEquals(1, page.data("amn-admin-crypto-records").getJSONArray("invoices").length())
        // Three owners, matching the three accounts made so far.
        assertEquals(3, page.data("amn-admin-finance-options").getJSONArray("owners").length())
        page.data("amn-admin-console-owner", JSONObject().put("id", id).put("ownerId", customer.id).put("sharePercent", 40))
        // The share is stored as a double, so 40 reads back as 40.0.
        assertEquals(40.0, page.server.administration.consoles.single().sharePercent!!, 0.0)

        // The banned account is not signed in again.
        val asked = page.data("sign-in", JSONObject().put("phone", customer.phone)).getString("challengeId")
        assertEquals("account_banned", page.post("sign-in-verify", JSONObject().put("challengeId", asked).put("code", page.server.shop.lastCode)).getString("code"))
    }

    @Test
    fun consoleEditAndOwnerBodies() {
        val owner = amnConsoleOwner(JSONObject().put("ownerId", "42").put("sharePercent", 100))
        // The ownerId string "42" becomes the Long 42.
        assertEquals(42L, owner.get("ownerId"))
        // A NULL ownerId is passed through as JSONObject.NULL.
        assertEquals(JSONObject.NULL, amnConsoleOwner(JSONObject().put("ownerId", JSONObject.NULL)).get("ownerId"))
        // An ownerId of 0 is rejected, and so is a share above 100.
        assertThrows(IllegalArgumentException::class.java) { amnConsoleOwner(JSONObject().put("ownerId", 0)) }
        assertThrows(IllegalArgumentException::class.java) { amnConsoleOwner(JSONObject().put("ownerId", 1).put("sharePercent", 100.5)) }

        val profile = JSONObject().put("format", "chiaki-settings")
        // The edit trims the name and the host, attaches the given profile as is, and adds no
        // ownerId.
        val edit = amnConsoleEdit(
            JSONObject().put("name", " A ").put("online", false).put("expectedGeneration", 0)
                .put("upstream", JSONObject().put("host", " h ").put("portBase", 65527).put("wakePort", 9)),
            profile,
        )
        assertEquals("A", edit.getString("name"))
        // The exact string fixes the key order; 65527 is accepted as portBase.
        assertEquals("""{"host":"h","portBase":65527,"wakePort":9}""", edit.getJSONObject("upstream").toString())
        assertEquals(profile, edit.get("profile"))
        assertFalse(edit.has("ownerId"))
        // Each body must be rejected: a share in an edit body, a blank name, a negative
        // generation, a portBase of 65528, and a wakePort of 0.
        for (bad in listOf(
            JSONObject().put("sharePercent", 5),
            JSONObject().put("name", "  "),
            JSONObject().put("expectedGeneration", -1),
            JSONObject().put("upstream", JSONObject().put("host", "h").put("portBase", 65528)),
            JSONObject().put("upstream", JSONObject().put("host", "h").put("portBase", 1).put("wakePort", 0)),
        )) assertThrows(bad.toString(), IllegalArgumentException::class.java) { amnConsoleEdit(bad, null) }
    }
}
