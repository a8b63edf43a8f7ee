/*
 * Drives PlayActivity through a BridgePage built without boot, so each test decides when boot runs
 * and what the server holds at that time. The tests cover the launch cover and recovery panel, and
 * the gate that refuses actions before boot, under maintenance or under a required update. They
 * also cover the bars action, the payload size limit, and how failures become ok-false replies
 * carrying status, code and message. The server's update and maintenance fields are set before the
 * boot that reads them.
 */
package com.belmeren.now.commercial

import android.graphics.Color
import android.view.View
import androidx.core.view.WindowCompat
import com.belmeren.now.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayActivityTest {
    /**
     * boot = false leaves the gate closed until a test posts boot itself.
     */
    private val page = BridgePage(boot = false)
    private val server get() = page.server
    private val activity get() = page.activity

    @After
    fun stop() = page.close()

    /** The cover holds the recovery stub, or once inflated, the recovery panel. */
    private fun cover(): View =
        (activity.findViewById(R.id.amnLaunchRecoveryStub) ?: activity.findViewById<View>(R.id.playLaunchRecovery)).parent as View

    @Test
    fun openingTheShopBootsAndRemovesTheCover() {
        assertEquals(PlayActivity.PAGE, shadowOf(activity.web).lastLoadedUrl)
        // The offer must be in place before boot, which reports it under policy.update.
        server.update = JSONObject().put("packageName", "com.belmeren.now").put("versionCode", 7)
            .put("sha256", "ab").put("required", false).put("url", "https://play-api.example/app.apk")
        val data = page.data("boot")
        assertEquals(7, data.getJSONObject("policy").getJSONObject("update").getInt("versionCode"))
        assertEquals("fa", data.getString("language"))
        assertFalse(data.getBoolean("signedIn"))
        // launch-ready is what hides the cover.
        assertTrue(page.post("launch-ready").getBoolean("ok"))
        assertEquals(View.GONE, cover().visibility)
    }

    @Test
    fun anActionBeforeBootIsRefused() {
        // Before boot, every action is refused with 503 MAINTENANCE_MODE, and nothing reaches the
        // server.
        val reply = page.post("support-list")
        assertFalse(reply.getBoolean("ok"))
        assertEquals(503, reply.getInt("status"))
        assertEquals("MAINTENANCE_MODE", reply.getString("code"))
        assertTrue(server.calls.isEmpty())
        // A boot under maintenance leaves the gate closed.
        server.maintenance = JSONObject().put("enabled", true).put("message", "")
        assertTrue(page.post("boot").getBoolean("ok"))
        assertEquals(503, page.post("support-list").getInt("status"))
    }

    @Test
    fun aRequiredUpdateLetsOnlyEndThroughAndUpdateOpensTheOffer() {
        page.post("boot")
        // A positive balance lets play-start open a session.
        page.signIn("09120000001").balanceSeconds = 3_600
        val id = page.data("play-start").getJSONObject("session").getString("id")
        // play-start launched a screen naming a transport; closing the transport found by that key
        // ends it within this test.
        PlayTransport.find(shadowOf(activity).nextStartedActivity.getStringExtra("play_transport")!!)!!.close()
        val offer = JSONObject().put("packageName", "com.belmeren.now").put("versionCode", 9)
            .put("sha256", "ab").put("required", true).put("url", "https://play-api.example/app.apk")
        server.update = offer
        // Booting again picks up the required offer.
        page.post("boot")
        val refused = page.post("support-list")
        assertEquals(426, refused.getInt("status"))
        assertEquals("UPDATE_REQUIRED", refused.getString("code"))
        // end still passes the update gate and reaches the server's end route exactly once.
        assertTrue(page.post("end").getBoolean("ok"))
        assertEquals(1, server.callsTo("sessions/$id/end").size)
        assertTrue(page.post("update").getBoolean("ok"))
        // update opens the offer's URL in a started activity.
        assertEquals("https://play-api.example/app.apk", shadowOf(activity).nextStartedActivity.dataString)
        // An offer that changed since boot is not opened.
        server.update = JSONObject(offer.toString()).put("sha256", "cd")
        val changed = page.post("update")
        assertFalse(changed.getBoolean("ok"))
        assertEquals("به روز رسانی تغییر کرده است . دوباره تلاش کنید .", changed.getString("message"))
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun launchErrorShowsRecoveryAndRetryReloads() {
        page.post("launch-ready")
        // A launch error after ready shows both the recovery panel and the cover again.
        page.post("launch-error")
        val recovery = activity.findViewById<View>(R.id.playLaunchRecovery)
        assertEquals(View.VISIBLE, recovery.visibility)
        assertEquals(View.VISIBLE, cover().visibility)
        // The page is moved away first, so the URL check proves that retry loaded PAGE again.
        activity.web.loadUrl("about:blank")
        activity.findViewById<View>(R.id.playLaunchRetry).performClick()
        assertEquals(View.GONE, recovery.visibility)
        assertEquals(PlayActivity.PAGE, shadowOf(activity.web).lastLoadedUrl)
    }

    @Test
    fun barsSetTheSystemBars() {
        // The color is parsed into the status bar color, and light: true switches to light status
        // bar appearance.
        assertTrue(page.post("bars", """{"color":"#102030","light":true}""").getBoolean("ok"))
        assertEquals(Color.parseColor("#102030"), activity.window.statusBarColor)
        assertTrue(WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightStatusBars)
    }

    @Test
    fun aTooLargePayloadAnswers413() {
        // A payload of more than 10,000 characters is refused with 413 before the color is looked
        // at.
        val reply = page.post("bars", """{"color":"${"#".repeat(10_000)}"}""")
        assertEquals(413, reply.getInt("status"))
        assertEquals("INPUT_TOO_LARGE", reply.getString("code"))
    }

    @Test
    fun failuresAnswerOkFalse() {
        val generic = "انجام درخواست ممکن نشد . اتصال را بررسی و دوباره تلاش کنید ."
        // A non-boolean enabled makes the update policy invalid, so boot fails with 502 and its
        // own message.
        server.maintenance = JSONObject().put("enabled", "no")
        val failure = page.post("boot")
        assertFalse(failure.getBoolean("ok"))
        assertEquals(502, failure.getInt("status"))
        assertEquals("INVALID_UPDATE_POLICY", failure.getString("code"))
        assertEquals("پاسخ بررسی نسخه معتبر نیست . دوباره تلاش کنید .", failure.getString("message"))
        // A Persian message is kept, any other becomes the generic one.
        server.maintenance = JSONObject().put("enabled", false)
        page.post("boot")
        // An unknown action's Persian message comes back unchanged.
        assertEquals("درخواست معتبر نیست .", page.post("no-such-action").getString("message"))
        // A color that cannot be parsed gets the generic message.
        assertEquals(generic, page.post("bars", """{"color":"green-ish"}""").getString("message"))
        val notJson = page.post("bars", "not json")
        assertEquals(generic, notJson.getString("message"))
        // Input that is not JSON gets the generic message and no status field.
        assertFalse(notJson.has("status"))
    }
}
