package com.belmeren.now.commercial

import com.belmeren.now.lib.ConnectInfo
import com.belmeren.now.stream.StreamActivity
import com.belmeren.now.stubs.AdminState
import com.belmeren.now.stubs.PortalServer
import com.belmeren.now.stubs.administration
import java.util.UUID
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AmnConsoleControlTest {
    private val page = BridgePage()
    private val activity get() = page.activity
    private val store get() = activity.controller.api.store

    @Before
    fun console() {
        page.signIn("09120000001")
        page.server.administration.consoles += AdminState.Console(1).apply { name = "Console 1"; profile = PortalServer.settings(portBase = 9295) }
    }

    @After
    fun stop() {
        lease()?.let { PlayTransport.find(it.getString("id"))?.close() }
        page.close()
    }

    private fun uuid() = UUID.randomUUID().toString()

    private fun start(requestId: String, console: Long = 1) =
        page.send("amn-admin-console-start", JSONObject().put("requestId", requestId).put("id", console))

    private fun lease() = store.read().optJSONObject(AMN_CONTROL_LEASE)

    private fun ends() = page.server.calls.count { it.path.endsWith("/end") }

    @Test
    fun consoleControlFromThePageUntilTheStreamCloses() {
        val requestId = uuid()
        val id = page.replyData(start(requestId)).getString("sessionId")
        assertTrue(activity.controlNavigation.isStarting(requestId))
        assertEquals(id, lease()!!.getString("id"))
        val allocation = page.server.callsTo("admin/consoles/1/control-sessions").single()
        assertEquals("direct-v1", allocation.header("X-Stream-Transport"))
        assertNotNull(allocation.bearer)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(StreamActivity::class.java.name, intent.component!!.className)
        assertEquals(id, intent.getStringExtra("play_transport"))
        assertEquals("Console 1", intent.getStringExtra("console_name"))
        assertEquals(9295, intent.getParcelableExtra<ConnectInfo>("connect_info")!!.externalPortBase)
        // Only one session runs on the device.
        assertEquals("نشست باز این دستگاه را ابتدا ببندید .", page.post("amn-admin-console-start", JSONObject().put("requestId", uuid()).put("id", 1)).getString("message"))

        val stream = Robolectric.buildActivity(StreamActivity::class.java, intent).setup().get()
        stream.onBackPressedDispatcher.onBackPressed()
        until("released lease") { lease() == null }
        assertEquals("ended", page.server.administration.controls.getValue(id).session.getString("state"))
        assertNull(PlayTransport.find(id))
        page.data("amn-admin-console-returned", JSONObject().put("requestId", requestId))
        assertFalse(activity.controlNavigation.isStarting(requestId))
    }

    @Test
    fun aCancelledStartEndsItsLeaseAndARefusedOneForgetsItsRequest() {
        val gate = CountDownLatch(1).also { page.server.administration.profileGate = it }
        val requestId = uuid()
        val starting = start(requestId)
        until("profile call") { page.server.calls.any { it.path.endsWith("/profile") } }
        page.data("amn-admin-console-cancel-start", JSONObject().put("requestId", requestId))
        gate.countDown()
        assertFalse(page.reply(starting).getBoolean("ok"))
        assertNull(lease())
        assertEquals(1, ends())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(PlayTransport.hasActiveTransport())

        // A console without a profile answers 409; the pending request id goes with it.
        page.server.administration.consoles += AdminState.Console(2)
        assertEquals(409, page.reply(start(uuid(), 2)).getInt("status"))
        assertFalse(store.read().has("amnConsoleControlRequest"))
    }

    @Test
    fun aLeftoverLeaseIsReleasedWhenTheShopOpensUnlessItsStreamLives() {
        val id = page.reply(start(uuid())).getJSONObject("data").getString("sessionId")
        Robolectric.buildActivity(PlayActivity::class.java).setup()
        assertEquals(0, ends())
        PlayTransport.find(id)!!.close()
        Robolectric.buildActivity(PlayActivity::class.java).setup()
        until("recovered lease") { lease() == null }
        assertEquals(1, ends())
    }

    @Test
    fun leaseDeadlineAndPathRules() {
        val id = uuid()
        val session = JSONObject().put("id", id).put("mode", "admin").put("state", "active").put("consoleId", 3)
            .put("generation", 7).put("transport", "direct-v1").put("expiresAt", "2026-01-01T10:00:30Z")
        val grant = JSONObject().put("session", session).put("leaseToken", "t")
        val lease = amnControlLease(grant, 3)
        assertEquals("""{"id":"$id","mode":"admin","consoleId":3,"generation":7,"token":"t"}""", lease.toString())
        assertThrows(IllegalArgumentException::class.java) { amnControlLease(grant, 4) }
        assertThrows(IllegalArgumentException::class.java) { amnControlLease(JSONObject(grant.toString()).put("leaseToken", " "), 3) }

        val reply = JSONObject().put("session", session).put("serverNow", "2026-01-01T10:00:00Z").put("_sentElapsedMs", 5_000)
        assertEquals(35_000, amnControlDeadline(lease, reply))
        assertEquals(5_000, amnControlDeadline(lease, JSONObject(reply.toString()).put("serverNow", "2026-01-01T10:01:00Z")))
        session.put("generation", 8)
        assertThrows(IllegalStateException::class.java) { amnControlDeadline(lease, reply) }
        session.put("transport", "relay")
        assertEquals(AMN_CONTROL_ROUTE_UNAVAILABLE, assertThrows(IllegalStateException::class.java) { amnControlDeadline(lease, reply) }.message)

        assertEquals("admin/console-control-sessions/$id/heartbeat", amnControlPath(lease, "heartbeat"))
        assertThrows(IllegalArgumentException::class.java) { amnControlPath(lease, "kick") }
        assertThrows(IllegalArgumentException::class.java) { amnControlPath(JSONObject(lease.toString()).put("mode", "rental"), "end") }
    }
}
