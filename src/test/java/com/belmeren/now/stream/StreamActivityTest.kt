package com.belmeren.now.stream

import android.content.Intent
import android.hardware.input.InputManager
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belmeren.now.R
import com.belmeren.now.commercial.PlayTransport
import com.belmeren.now.common.Preferences
import com.belmeren.now.lib.Codec
import com.belmeren.now.lib.ConnectInfo
import com.belmeren.now.lib.ControllerState
import com.belmeren.now.lib.CreateError
import com.belmeren.now.lib.QuitReason
import com.belmeren.now.lib.VideoProfile
import com.belmeren.now.portal.ui.PortalActivity
import com.belmeren.now.session.StreamReopenWindow
import com.belmeren.now.stubs.PlayServer
import com.belmeren.now.stubs.PortalServer
import com.belmeren.now.stubs.StandInConsole
import com.belmeren.now.stubs.shop
import com.belmeren.now.touchcontrols.AnalogStickView
import com.belmeren.now.touchcontrols.ButtonView
import com.belmeren.now.touchcontrols.DPadView
import com.belmeren.now.touchcontrols.TouchpadView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StreamActivityTest {
    /**
     * Every console made through console() is listed here, so the teardown closes it even when a
     * test fails midway.
     */
    private val consoles = mutableListOf<StandInConsole>()
    /**
     * Only screens started through launch() are listed here, so teardown stops those sessions
     * before their consoles close.
     */
    private val screens = mutableListOf<ActivityController<StreamActivity>>()

    /** Screens close first: a screen left streaming would report its console's hang-up into the next test. */
    @After
    fun closeScreensAndConsoles() {
        // Running pause, stop and destroy in that order gives each screen the teardown Android
        // would give it, so its session is stopped while the console can still hear it.
        screens.forEach { it.pause().stop().destroy() }
        consoles.forEach { it.close() }
    }

    /**
     * The default key is the same registration key that intent() sends. A console given a pin asks
     * for a login pin before it accepts the session.
     */
    private fun console(key: ByteArray = PortalServer.RP_REGIST_KEY, pin: String? = null) =
        StandInConsole(key, pin).also { consoles += it }

    /**
     * The stub session dials hostAddr at externalPortBase, so putting console.port there points
     * the stream straight at this console. The first test checks that the ps5 flag, the 1280 width
     * and the H265 codec reach the hello.
     */
    private fun intent(console: StandInConsole) =
        Intent(RuntimeEnvironment.getApplication(), StreamActivity::class.java)
            .putExtra("connect_info", ConnectInfo(true, "127.0.0.1", PortalServer.RP_REGIST_KEY, PortalServer.RP_KEY,
                VideoProfile(1280, 720, 60, 10000, Codec.H265), console.port))
            .putExtra("console_name", "Console 1")

    /**
     * setup() runs create, start, postCreate, resume and visible in one go, so the session starts
     * at once.
     */
    private fun launch(console: StandInConsole) =
        Robolectric.buildActivity(StreamActivity::class.java, intent(console)).also { screens += it }.setup().get()

    /** Runs the main looper (moving its clock by [step] each round) until [condition] holds. */
    private fun waitUntil(step: Duration = Duration.ZERO, condition: () -> Boolean) {
        // A thousand rounds with a 10 ms sleep each give the background threads about ten seconds
        // of real time before the test fails.
        repeat(1_000) {
            // idleFor moves the paused looper's clock by step and runs whatever falls due. With
            // Duration.ZERO it only runs tasks already due, so delayed work needs a positive step.
            shadowOf(Looper.getMainLooper()).idleFor(step)
            if (condition()) return
            Thread.sleep(10)
        }
        fail("condition not reached")
    }

    private fun StreamActivity.info() = findViewById<TextView>(R.id.infoTextView).text.toString()
    /**
     * The tests treat a hidden overlay as the screen having reached streaming.
     */
    private fun StreamActivity.streaming() = findViewById<View>(R.id.overlay).visibility == View.GONE
    /**
     * Callers first wait for a showing dialog, because the cast fails when there is no latest
     * dialog or it is of another kind.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * The event goes straight to the view without hit testing, so x may lie outside it. The stick
     * test uses twice the width to push the stick to its edge.
     */
    private fun touch(view: View, action: Int, x: Float = view.width / 2f, y: Float = view.height / 2f) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
    }

    /**
     * This is null until the console has received at least one controller message.
     */
    private fun StandInConsole.buttons() = lastControllerState?.getInt("buttons")

    @Test
    fun streamsFromConnectInfoAndBackQuitsTheSession() {
        val console = console()
        val controller = Robolectric.buildActivity(StreamActivity::class.java, intent(console)).create()
        val activity = controller.get()
        // Right after create, before the session can answer, the info text shows the connecting
        // string.
        assertEquals(activity.getString(R.string.stream_connecting), activity.info())
        controller.start().postCreate(null).resume().visible()
        waitUntil { activity.streaming() }
        // single() also asserts that exactly one hello was sent.
        val hello = console.hellos.single()
        assertEquals(true, hello.getBoolean("ps5"))
        assertEquals(1280, hello.getJSONObject("video").getInt("width"))
        assertEquals("H265", hello.getJSONObject("video").getString("codec"))

        // Back finishes the screen, and the console must then see exactly one stop message.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        waitUntil { console.stops == 1 }
    }

    @Test
    fun loginPinGoesToTheSessionAndAWrongOneIsAskedAgain() {
        val console = console(pin = "1234")
        val activity = launch(console)
        // The console's pin request arrives on the session thread, so the dialog appears only
        // after polling.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val first = dialog()
        assertEquals(activity.getString(R.string.alert_message_login_pin_request), first.message())
        first.findViewById<EditText>(R.id.pinEditText)!!.setText("0000")
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // The first dialog may still be the latest one, so the wait needs a different dialog that
        // is also showing.
        waitUntil { ShadowDialog.getLatestDialog() !== first && ShadowDialog.getLatestDialog()?.isShowing == true }
        val again = dialog()
        assertEquals(activity.getString(R.string.alert_message_login_pin_request_incorrect), again.message())
        again.findViewById<EditText>(R.id.pinEditText)!!.setText("1234")
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { activity.streaming() }
        // The console recorded the wrong pin and then the right one, in the order they were typed.
        assertEquals(listOf("0000", "1234"), console.pins.toList())
    }

    @Test
    fun createErrorAndQuitShowTheirEntriesAndQuitOffersReconnect() {
        val refusing = launch(console(key = ByteArray(16)))
        // The screen shows the entry at the error's ordinal. REGIST_KEY_REJECTED is third in
        // CreateError, so this reads index 2 of stream_create_errors.
        val rejected = refusing.resources.getStringArray(R.array.stream_create_errors)[CreateError.REGIST_KEY_REJECTED.ordinal]
        waitUntil { refusing.info() == rejected }
        // The same text appears in both the info view and the dialog.
        assertEquals(rejected, dialog().message())

        val console = console()
        val activity = launch(console)
        waitUntil { activity.streaming() }
        // This console quits after accepting the session, so the stub reports
        // onQuit(SESSION_REFUSED) rather than a create error.
        console.quit(QuitReason.SESSION_REFUSED.name)
        val refused = activity.resources.getStringArray(R.array.stream_quit_reasons)[QuitReason.SESSION_REFUSED.ordinal]
        waitUntil { activity.info() == refused }
        val quit = dialog()
        assertEquals(refused, quit.message())
        val reconnect = quit.getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(activity.getString(R.string.action_reconnect), reconnect.text.toString())
        reconnect.performClick()
        // Advancing the clock by a whole GRACE_MS ends any reopen wait for this just-used route
        // before the second session is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StreamReopenWindow.GRACE_MS))
        // A second hello proves a new session was opened, not just that the overlay was hidden.
        waitUntil { activity.streaming() && console.hellos.size == 2 }
    }

    @Test
    fun controlsAndTouchpadOnlyModeChangeTheControllerState() {
        val console = console()
        val activity = launch(console)
        waitUntil { activity.streaming() }
        touch(activity.findViewById<ButtonView>(R.id.crossButtonView), MotionEvent.ACTION_DOWN)
        // BUTTON_CROSS is bit 0, value 1.
        waitUntil { console.buttons() == ControllerState.BUTTON_CROSS }
        val dpad = activity.findViewById<DPadView>(R.id.dpadView)
        // A touch at 10% of the pad's width counts as left. Cross is still held, so the expected
        // mask is 1 | 16 = 17.
        touch(dpad, MotionEvent.ACTION_DOWN, x = dpad.width * 0.1f)
        waitUntil { console.buttons() == ControllerState.BUTTON_CROSS or ControllerState.BUTTON_DPAD_LEFT }
        val stick = activity.findViewById<AnalogStickView>(R.id.leftAnalogStickView)
        // A touch twice the stick's width to the right must give full right, 32,767, not a larger
        // value.
        touch(stick, MotionEvent.ACTION_DOWN, x = stick.width * 2f)
        waitUntil { console.lastControllerState?.getInt("leftX") == Short.MAX_VALUE.toInt() }
        touch(stick, MotionEvent.ACTION_UP)
        touch(dpad, MotionEvent.ACTION_UP)
        touch(activity.findViewById<ButtonView>(R.id.crossButtonView), MotionEvent.ACTION_UP)
        // After all three releases, the state returns to no buttons and a centred left stick.
        waitUntil { console.buttons() == 0 && console.lastControllerState?.getInt("leftX") == 0 }

        // The preference is set before the second screen launches, and that screen then hides the
        // on-screen controls.
        Preferences(RuntimeEnvironment.getApplication()).touchpadOnly = true
        val touchpadConsole = console()
        val touchpadOnly = launch(touchpadConsole)
        waitUntil { touchpadOnly.streaming() }
        assertEquals(View.GONE, touchpadOnly.findViewById<View>(R.id.controlsFragment).visibility)
        val pad = touchpadOnly.findViewById<View>(R.id.touchpadOnlyFragment).findViewById<TouchpadView>(R.id.touchpadView)
        touch(pad, MotionEvent.ACTION_DOWN)
        // BUTTON_TOUCHPAD is 1 shl 14, 16,384.
        waitUntil { touchpadConsole.buttons() == ControllerState.BUTTON_TOUCHPAD }
    }

    @Test
    fun aGamepadsKeysAndAxesReachTheConsoleAndOtherDevicesKeysDoNot() {
        val console = console()
        val activity = launch(console)
        waitUntil { activity.streaming() }
        val input = shadowOf(activity.getSystemService(InputManager::class.java))
        // Device 7 is a gamepad and joystick with a HAT_X range, and device 8 is only a keyboard.
        // This tests whether the screen filters by the device's real sources.
        input.addInputDevice(InputDevice.Builder().setId(7).setSources(InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK)
            .addMotionRange(MotionEvent.AXIS_HAT_X, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f).build())
        input.addInputDevice(InputDevice.Builder().setId(8).setSources(InputDevice.SOURCE_KEYBOARD).build())
        // Each key event claims SOURCE_GAMEPAD whatever its device, so only the device id can tell
        // them apart.
        fun press(device: Int, code: Int) =
            activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, 0, device, 0, 0, InputDevice.SOURCE_GAMEPAD))
        press(8, KeyEvent.KEYCODE_BUTTON_B)
        press(7, KeyEvent.KEYCODE_BUTTON_A)
        waitUntil { console.buttons() == ControllerState.BUTTON_CROSS }
        // The very first state the console received is cross alone, which shows that the key from
        // device 8 produced no state before it.
        assertEquals(ControllerState.BUTTON_CROSS, console.controllerStates.first().getInt("buttons"))
        // AXIS_Z at 1 is expected to drive rightX to 32,767, and HAT_X at -1 is expected to press
        // the left d-pad.
        val axes = MotionEvent.PointerCoords().apply {
            setAxisValue(MotionEvent.AXIS_Z, 1f)
            setAxisValue(MotionEvent.AXIS_HAT_X, -1f)
        }
        val pointer = MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_UNKNOWN }
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(pointer), arrayOf(axes),
            0, 0, 1f, 1f, 7, 0, InputDevice.SOURCE_JOYSTICK, 0))
        waitUntil { console.lastControllerState?.getInt("rightX") == Short.MAX_VALUE.toInt() }
        // Cross is still held from the key press, so the mask is 1 | 16 = 17.
        assertEquals(ControllerState.BUTTON_CROSS or ControllerState.BUTTON_DPAD_LEFT, console.buttons())
    }

    @Test
    @Config(qualifiers = "fa")
    fun reopeningARouteWithinItsWindowWaitsThenConnects() {
        val console = console()
        // The route key is host and port, as the intent gives them, so the screen finds this route
        // recently used and waits before dialling.
        StreamReopenWindow(RuntimeEnvironment.getApplication()).record("127.0.0.1:${console.port}")
        val activity = launch(console)
        // In Persian, Persian digits, as the portal's countdown shows them.
        assertTrue(activity.info(), activity.info() in (1..10).map { activity.getString(R.string.stream_waiting_to_reopen, PortalActivity.persianDigits("$it")) })
        // No hello may arrive while the countdown is shown.
        assertTrue(console.hellos.isEmpty())
        // Moving the looper past GRACE_MS ends the wait, and exactly one session should then open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StreamReopenWindow.GRACE_MS))
        waitUntil { activity.streaming() }
        assertEquals(1, console.hellos.size)
    }

    @Test
    fun aShopRentalRunsTheGuardOnTheSessionAndEndsTheStreamWhenDenied() {
        val console = console()
        PlayServer().serveApp().use { play ->
            val transport = startRental(play, console)
            try {
                // The intent carries only the transport id, with no connect info, so the screen
                // must look the transport up by that id.
                val intent = Intent(RuntimeEnvironment.getApplication(), StreamActivity::class.java)
                    .putExtra("play_transport", transport.id)
                val activity = Robolectric.buildActivity(StreamActivity::class.java, intent).setup().get()
                assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.amnRentalControls).visibility)
                assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.extendRental).visibility)
                assertTrue(activity.findViewById<TextView>(R.id.rentalTime).text.isNotBlank())
                // Heartbeats are recorded per transport id under this path on the play server.
                val beats = "sessions/${transport.id}/heartbeat"
                // Connected, the guard beats with media judged from the frames the session renders.
                waitUntil(Duration.ofMillis(250)) { play.callsTo(beats).any { it.body.optBoolean("mediaActive") } }
                // The quit comes after the session was accepted, so it ends as a lost connection,
                // and the guard's next beat should report connected false.
                console.quit(QuitReason.CONNECTION_LOST.name)
                waitUntil { play.callsTo(beats).any { !it.body.getBoolean("connected") } }
                // The positive button reconnects, as in the quit test, and the 250 ms steps let
                // the reopen wait and the beats run.
                dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                waitUntil(Duration.ofMillis(250)) { activity.streaming() && console.hellos.size == 2 }

                // Ending the lease's session on the shop side is the denial the guard must act on
                // at its next beat.
                play.shop.leases.getValue(transport.id).session.put("state", "ended")
                // The expected text is the literal "The game session has ended ." with a space
                // before the period.
                waitUntil(Duration.ofMillis(250)) { activity.info() == "The game session has ended ." }
                assertEquals("The game session has ended .", dialog().message())
                // The first session ended through the console's quit, so the single stop comes
                // from the second session. The transport must also be gone from PlayTransport's
                // lookup.
                waitUntil { console.stops == 1 && PlayTransport.find(transport.id) == null }
            } finally {
                transport.close()
                // System properties outlive the test, so the origin property is cleared here.
                System.clearProperty(PlayServer.ORIGIN_PROPERTY)
            }
        }
    }
}
