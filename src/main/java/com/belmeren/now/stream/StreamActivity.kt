/*
 * The stream screen. It runs one lib StreamSession at a time for its ConnectInfo (the extra
 * "connect_info", or the transport's own for a shop stream, whose PlayTransport id comes in the
 * extra "play_transport"), shows the session's states over the surface, and passes the login PIN
 * and the state of the on-screen controls and of a gamepad (found by PadDeviceLookup) on to the
 * session. Every open first waits out the route's StreamReopenWindow. A shop stream also runs
 * PlayStreamGuard, and a rental one shows its time and StreamRentalExtension; its teardown goes
 * through the guard's beforeNativeClose and afterNativeClose.
 */
package com.belmeren.now.stream

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.belmeren.now.R
import com.belmeren.now.commercial.PadDeviceLookup
import com.belmeren.now.commercial.PlayController
import com.belmeren.now.commercial.PlayStreamGuard
import com.belmeren.now.commercial.PlayTransport
import com.belmeren.now.commercial.StreamRentalExtension
import com.belmeren.now.commercial.amnFormatDigits
import com.belmeren.now.commercial.amnNativeTranslate
import com.belmeren.now.commercial.amnPlayDuration
import com.belmeren.now.common.Preferences
import com.belmeren.now.databinding.DialogLoginPinBinding
import com.belmeren.now.databinding.FragmentControlsBinding
import com.belmeren.now.databinding.FragmentTouchpadOnlyBinding
import com.belmeren.now.lib.ConnectInfo
import com.belmeren.now.lib.ControllerState
import com.belmeren.now.lib.CreateError
import com.belmeren.now.lib.QuitReason
import com.belmeren.now.lib.StreamSession
import com.belmeren.now.session.StreamReopenWindow
import com.belmeren.now.session.StreamState
import com.belmeren.now.session.StreamStateConnected
import com.belmeren.now.session.StreamStateCreateError
import com.belmeren.now.session.StreamStateLoginPinRequest
import com.belmeren.now.session.StreamStateQuit
import com.belmeren.now.touchcontrols.ButtonView
import com.belmeren.now.touchcontrols.DPadView

/**
 * All work runs on the main thread. Session reports are reposted through handler, and closed,
 * together with a check on the session's identity, decides whether a report still counts.
 */
class StreamActivity : AppCompatActivity() {
    /**
     * One main-thread handler carries the reopen countdown, the rental ticks and the session
     * reports, so close can drop all of them with one removeCallbacksAndMessages(null).
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var connectInfo: ConnectInfo
    /**
     * Host address and external port base joined by a colon. Two routes on the same host with
     * different port bases therefore wait out separate reopen windows.
     */
    private lateinit var routeKey: String
    private lateinit var reopenWindow: StreamReopenWindow
    private lateinit var overlay: View
    private lateinit var progressBar: View
    private lateinit var infoTextView: TextView
    private var transport: PlayTransport? = null
    private var guard: PlayStreamGuard? = null
    private var rentalExtension: StreamRentalExtension? = null
    private var session: StreamSession? = null
    /**
     * The last state that reached onState. resume reads it to decide whether the overlay may hide.
     */
    private var state: StreamState? = null
    /**
     * At most one dialog is tracked. Each new one is stored only after dismissDialog has closed
     * the previous one.
     */
    private var dialog: Dialog? = null
    /**
     * Input from the on-screen controls and from a gamepad merges here. Each change copies the
     * whole state and sends all of it.
     */
    private var controllerState = ControllerState()
    /** True while the guard holds playback; the session then gets a neutral controller. */
    private var held = false
    /**
     * Set once, by close, by the recreation path in onDestroy, or by an onCreate that gave up. It
     * drops later reports and makes a second close return at once.
     */
    private var closed = false
    /**
     * A single Runnable instance, so removeCallbacks in open can cancel a countdown step that is
     * still pending.
     */
    private val openRunnable = Runnable { open() }
    private val rentalTick = object : Runnable {
        override fun run() {
            // Without a rental deadline the tick ends and does not reschedule itself.
            val end = transport?.rentalDeadline ?: return
            // The deadline is measured on the elapsedRealtime clock. For example, a deadline
            // 90,000 ms ahead shows amnPlayDuration(90000).
            findViewById<TextView>(R.id.rentalTime).text = amnPlayDuration(end - SystemClock.elapsedRealtime())
            // Reposting every second keeps the clock running until close clears the handler.
            handler.postDelayed(this, 1_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val transportId = intent.getStringExtra("play_transport")
        val transport = transportId?.let(PlayTransport::find)
        @Suppress("DEPRECATION")
        val info = transport?.info ?: intent.getParcelableExtra("connect_info")
        // A shop stream whose transport is gone would run unguarded, so it does not start.
        if (info == null || (transportId != null && transport == null)) {
            // Marking the screen closed makes the close in onDestroy return before it touches
            // views and fields that were never set.
            closed = true
            finish()
            return
        }
        connectInfo = info
        this.transport = transport
        routeKey = "${info.hostAddr}:${info.externalPortBase}"
        reopenWindow = StreamReopenWindow(this)
        // The transport's console name wins over the extra. Both may be absent, which leaves the
        // title null.
        title = transport?.consoleName ?: intent.getStringExtra("console_name")
        setContentView(R.layout.activity_stream)
        overlay = findViewById(R.id.overlay)
        progressBar = findViewById(R.id.progressBar)
        infoTextView = findViewById(R.id.infoTextView)
        // The controls can only be wired after setContentView, since their frames live in this
        // layout. Until a session exists their changes only update controllerState.
        setupControls()
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Back ends the stream through close(end = true) instead of just finishing the screen.
            override fun handleOnBackPressed() = close(end = true)
        })
        if (transport != null) {
            // The frame-count supplier reads whichever session is current, giving 0 while there is
            // none. hold, resume and deny are how the guard steers playback.
            val guard = PlayStreamGuard(
                PlayController(this), transport, { session?.renderedFrames ?: 0 }, ::hold, ::resume, ::deny
            )
            this.guard = guard
            // Rental controls appear only for a transport with a rental clock.
            transport.rentalClock?.let { clock ->
                findViewById<View>(R.id.amnRentalControls).visibility = View.VISIBLE
                // The extension reads the stored seconds and the server end when it uses them, not
                // once here, and extends through the guard.
                rentalExtension = StreamRentalExtension(
                    this, findViewById(R.id.extendRental), guard::storedSeconds, { clock.serverEnd }, guard::extend
                )
                // The first tick runs at once, so the time shows before a second has passed.
                rentalTick.run()
            }
        }
        // open may first wait out the reopen window, so no session may exist yet when onCreate
        // returns.
        open()
    }

    private fun setupControls() {
        // The setting is read once, so a change takes effect only when this screen is next
        // created.
        val touchpadOnly = Preferences(this).touchpadOnly
        val controlsFrame = findViewById<ViewGroup>(R.id.controlsFragment)
        val touchpadFrame = findViewById<ViewGroup>(R.id.touchpadOnlyFragment)
        // Only one frame stays visible. In touchpad-only mode the screen can set only
        // BUTTON_TOUCHPAD, while a gamepad still sets every button it maps.
        if (touchpadOnly) {
            controlsFrame.visibility = View.GONE
            FragmentTouchpadOnlyBinding.inflate(layoutInflater, touchpadFrame, true)
                .touchpadView.onPressedChanged = { setButton(ControllerState.BUTTON_TOUCHPAD, it) }
            return
        }
        touchpadFrame.visibility = View.GONE
        val controls = FragmentControlsBinding.inflate(layoutInflater, controlsFrame, true)
        // Each view sets or clears its own button bit through setButton.
        listOf<Pair<ButtonView, Int>>(
            controls.crossButtonView to ControllerState.BUTTON_CROSS,
            controls.moonButtonView to ControllerState.BUTTON_MOON,
            controls.boxButtonView to ControllerState.BUTTON_BOX,
            controls.pyramidButtonView to ControllerState.BUTTON_PYRAMID,
            controls.l1ButtonView to ControllerState.BUTTON_L1,
            controls.r1ButtonView to ControllerState.BUTTON_R1,
            controls.l2ButtonView to ControllerState.BUTTON_L2,
            controls.r2ButtonView to ControllerState.BUTTON_R2,
            controls.l3ButtonView to ControllerState.BUTTON_L3,
            controls.r3ButtonView to ControllerState.BUTTON_R3,
            controls.optionsButtonView to ControllerState.BUTTON_OPTIONS,
            controls.shareButtonView to ControllerState.BUTTON_SHARE,
        ).forEach { (view, button) -> view.onPressedChanged = { setButton(button, it) } }
        controls.touchpadView.onPressedChanged = { setButton(ControllerState.BUTTON_TOUCHPAD, it) }
        // The d-pad view reports one direction at a time, so setDpad replaces all four d-pad bits
        // at once, and null clears them.
        controls.dpadView.onDirectionChanged = { direction ->
            val dpad = when (direction) {
                DPadView.Direction.LEFT -> ControllerState.BUTTON_DPAD_LEFT
                DPadView.Direction.UP -> ControllerState.BUTTON_DPAD_UP
                DPadView.Direction.RIGHT -> ControllerState.BUTTON_DPAD_RIGHT
                DPadView.Direction.DOWN -> ControllerState.BUTTON_DPAD_DOWN
                null -> 0
            }
            setDpad(dpad)
        }
        // Stick positions from -1 to 1 become signed shorts through axis, and both axes of the
        // stick are replaced together.
        controls.leftAnalogStickView.onPositionChanged = { x, y ->
            controllerState = controllerState.copy(leftX = axis(x), leftY = axis(y))
            sendControllerState()
        }
        controls.rightAnalogStickView.onPositionChanged = { x, y ->
            controllerState = controllerState.copy(rightX = axis(x), rightY = axis(y))
            sendControllerState()
        }
    }

    private fun setDpad(dpad: Int) {
        // Masks the four d-pad bits out of the current buttons. Moving from LEFT to UP therefore
        // drops LEFT before UP is set, and all other buttons stay as they are.
        val others = controllerState.buttons and (ControllerState.BUTTON_DPAD_LEFT or ControllerState.BUTTON_DPAD_UP or
            ControllerState.BUTTON_DPAD_RIGHT or ControllerState.BUTTON_DPAD_DOWN).inv()
        controllerState = controllerState.copy(buttons = others or dpad)
        sendControllerState()
    }

    /** The gamepad the event came from, or null for any other device. */
    private fun pad(deviceId: Int) = PadDeviceLookup(deviceId)?.takeIf { it.supportsSource(InputDevice.SOURCE_GAMEPAD) }

    /** A gamepad's buttons press the same controller buttons as the on-screen ones. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val button = padButtons[event.keyCode]
        // Keys that padButtons does not map, or keys from a device that is not a gamepad, go on to
        // the default handling, so back and keyboard keys behave as usual.
        if (button == null || pad(event.deviceId) == null) return super.dispatchKeyEvent(event)
        // Every action other than ACTION_DOWN releases the button. Repeated downs set a bit that
        // is already set, which changes nothing.
        setButton(button, event.action == KeyEvent.ACTION_DOWN)
        // Returning true consumes the key, so the activity does not act on it as well.
        return true
    }

    /** A gamepad's sticks move the on-screen sticks' axes; its hat, where it has one, is the d-pad. */
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        val pad = pad(event.deviceId)
        // Events from a device that is not a gamepad, or from a source other than a joystick, are
        // left to the default handling.
        if (pad == null || !event.isFromSource(InputDevice.SOURCE_JOYSTICK)) return super.dispatchGenericMotionEvent(event)
        // Each event replaces all four stick axes, with Z and RZ read as the right stick.
        controllerState = controllerState.copy(
            leftX = axis(event.getAxisValue(MotionEvent.AXIS_X)), leftY = axis(event.getAxisValue(MotionEvent.AXIS_Y)),
            rightX = axis(event.getAxisValue(MotionEvent.AXIS_Z)), rightY = axis(event.getAxisValue(MotionEvent.AXIS_RZ)),
        )
        // A pad without a hat-X range sends only the stick change. The d-pad bits stay as keys or
        // the screen last set them.
        if (pad.getMotionRange(MotionEvent.AXIS_HAT_X, event.source) == null) sendControllerState()
        else {
            val x = event.getAxisValue(MotionEvent.AXIS_HAT_X)
            val y = event.getAxisValue(MotionEvent.AXIS_HAT_Y)
            // The hat axes are thresholded at ±0.5 on each axis separately. x = -1 with y = 0.8
            // sets both LEFT and DOWN, and setDpad sends the result.
            setDpad((if (x < -0.5f) ControllerState.BUTTON_DPAD_LEFT else if (x > 0.5f) ControllerState.BUTTON_DPAD_RIGHT else 0) or
                (if (y < -0.5f) ControllerState.BUTTON_DPAD_UP else if (y > 0.5f) ControllerState.BUTTON_DPAD_DOWN else 0))
        }
        return true
    }

    /**
     * Scales by 32767 and truncates: 1.0 gives 32767, -1.0 gives -32767, and 0.5 gives 16383.
     */
    private fun axis(value: Float) = (value * Short.MAX_VALUE).toInt().toShort()

    private fun setButton(button: Int, pressed: Boolean) {
        val buttons = controllerState.buttons
        // OR sets the button's bit, and AND with its inverse clears only that bit.
        controllerState = controllerState.copy(buttons = if (pressed) buttons or button else buttons and button.inv())
        sendControllerState()
    }

    private fun sendControllerState() {
        // controllerState keeps taking input while held, so the send in resume passes on the
        // latest input rather than what was pressed before the hold.
        session?.setControllerState(if (held) ControllerState() else controllerState)
    }

    /** Opens the session once the route's reopen window has run out, counting down until then. */
    private fun open() {
        // Cancelling first means a Reconnect during a countdown leaves at most one pending step.
        handler.removeCallbacks(openRunnable)
        dismissDialog()
        val remaining = reopenWindow.remainingMs(routeKey)
        if (remaining > 0) {
            // Seconds are rounded up: 1,001 ms shows 2 and 1,000 ms shows 1.
            showInfo(getString(R.string.stream_waiting_to_reopen, amnFormatDigits(this, ((remaining + 999) / 1_000).toString())))
            // The next check comes after at most one second, sooner when less remains. For
            // example, 400 ms remaining checks again after 400 ms and then opens.
            handler.postDelayed(openRunnable, minOf(remaining, 1_000))
            return
        }
        showInfo(getString(R.string.stream_connecting))
        // Recording before the start restarts this route's window from this attempt, whether or
        // not the session succeeds.
        reopenWindow.record(routeKey)
        // started is declared ahead of report so the closure can compare against the session
        // created just below.
        lateinit var started: StreamSession
        // Reports of a session that was replaced or stopped are dropped.
        fun report(state: StreamState) {
            // Listener calls are posted to the main thread. The identity check drops reports from
            // a session that has since been replaced or cleared.
            handler.post { if (session === started && !closed) onState(state) }
        }
        started = StreamSession(connectInfo, object : StreamSession.Listener {
            override fun onConnected() = report(StreamStateConnected)
            override fun onLoginPinRequest(pinIncorrect: Boolean) = report(StreamStateLoginPinRequest(pinIncorrect))
            override fun onCreateError(error: CreateError) = report(StreamStateCreateError(error))
            override fun onQuit(reason: QuitReason) = report(StreamStateQuit(reason))
        })
        // session is set before start, so reports from this start pass the identity check.
        session = started
        started.start()
        // Sends the current input at once, so buttons already held or sticks already moved reach
        // the new session.
        sendControllerState()
    }

    private fun onState(state: StreamState) {
        this.state = state
        // Every new state closes the current dialog. For example, the PIN dialog goes away once
        // the session connects.
        dismissDialog()
        when (state) {
            is StreamStateConnected -> {
                // The guard learns that the native side is up. The overlay stays while the guard
                // holds playback, and resume hides it later.
                guard?.nativeState(true)
                if (!held) overlay.visibility = View.GONE
            }
            is StreamStateLoginPinRequest -> showLoginPin(state.pinIncorrect)
            is StreamStateCreateError -> {
                // Clearing the session stops input from reaching it and makes the guard's frame
                // supplier return 0.
                session = null
                guard?.nativeState(false)
                // The error's ordinal indexes the string array, so the array must follow
                // CreateError's declaration order.
                dialog = showEnd(resources.getStringArray(R.array.stream_create_errors)[state.error.ordinal])
                    .setPositiveButton(R.string.action_quit_session) { _, _ -> close(end = true) }
                    .show()
            }
            is StreamStateQuit -> {
                session = null
                guard?.nativeState(false)
                // The same ordinal rule holds for QuitReason. Reconnect calls open, which may
                // count down first.
                dialog = showEnd(resources.getStringArray(R.array.stream_quit_reasons)[state.reason.ordinal])
                    .setPositiveButton(R.string.action_reconnect) { _, _ -> open() }
                    .setNegativeButton(R.string.action_quit_session) { _, _ -> close(end = true) }
                    .show()
            }
        }
    }

    private fun showLoginPin(pinIncorrect: Boolean) {
        val pin = DialogLoginPinBinding.inflate(layoutInflater)
        // The dialog cannot be cancelled, so it closes only through its buttons. Connect sends the
        // PIN to whatever session is current, if any.
        dialog = AlertDialog.Builder(this)
            .setMessage(if (pinIncorrect) R.string.alert_message_login_pin_request_incorrect else R.string.alert_message_login_pin_request)
            .setView(pin.root)
            .setCancelable(false)
            .setPositiveButton(R.string.action_login_pin_connect) { _, _ -> session?.setLoginPin(pin.pinEditText.text.toString()) }
            .setNegativeButton(R.string.action_quit_session) { _, _ -> close(end = true) }
            .show()
    }

    private fun showInfo(text: String, progress: Boolean = true) {
        overlay.visibility = View.VISIBLE
        progressBar.visibility = if (progress) View.VISIBLE else View.GONE
        infoTextView.text = text
    }

    /** Shows [text] over the surface and starts the dialog that tells it, which only its buttons close. */
    private fun showEnd(text: String): AlertDialog.Builder {
        showInfo(text, progress = false)
        return AlertDialog.Builder(this).setMessage(text).setCancelable(false)
    }

    private fun dismissDialog() {
        dialog?.dismiss()
        dialog = null
    }

    /**
     * A neutral state goes out at once, and the overlay covers the stream with the checking text
     * until resume.
     */
    private fun hold() {
        held = true
        sendControllerState()
        showInfo(getString(R.string.amn_stream_checking_extension))
    }

    private fun resume() {
        held = false
        sendControllerState()
        // The overlay hides only if the last state was connected. Otherwise the text already
        // shown, such as connecting, stays.
        if (state == StreamStateConnected) overlay.visibility = View.GONE
    }

    /** The guard ended the stream: the session closes at once and the message stays until OK. */
    private fun deny(message: String) {
        // The message is translated before close, because close replaces the overlay text.
        val text = amnNativeTranslate(this, message)
        // leave = false keeps the screen open for the message, and finish comes from its OK
        // button. The dialog is created after close has already dismissed the old one.
        close(end = true, leave = false)
        dialog = showEnd(text)
            .setPositiveButton(R.string.amn_stream_ok) { _, _ -> finish() }
            .show()
    }

    /**
     * end goes to the guard's afterNativeClose, and leave decides whether the screen finishes once
     * the guard is done.
     */
    private fun close(end: Boolean, leave: Boolean = true) {
        if (closed) return
        closed = true
        // Drops the countdown, the rental ticks and any reports not yet delivered.
        handler.removeCallbacksAndMessages(null)
        dismissDialog()
        rentalExtension?.close()
        showInfo(getString(R.string.stream_closing))
        // A local copy lets the null check below hold for both guard calls.
        val guard = guard
        // The guard's callbacks turn into no-ops before the native side goes away.
        guard?.beforeNativeClose()
        // The session stops between the guard's beforeNativeClose and afterNativeClose.
        session?.stop()
        session = null
        val done = { if (leave) finish() }
        // Without a guard the screen finishes at once. With one it finishes only when
        // afterNativeClose calls done.
        if (guard != null) guard.afterNativeClose(end, done) else done()
    }

    override fun onDestroy() {
        // On a configuration change the session stops but the guard is detached rather than
        // closed, which leaves the transport for the recreated screen.
        if (!closed && isChangingConfigurations) {
            // The recreated screen finds the same transport and runs its own guard and session.
            closed = true
            handler.removeCallbacksAndMessages(null)
            rentalExtension?.close()
            guard?.detachForRecreation()
            session?.stop()
        } else {
            // Any other destroy closes with end = false and leave = false, since the screen is
            // already going away.
            close(end = false, leave = false)
        }
        // This also dismisses the dialog that deny opens after its close has run, which close
        // itself cannot reach.
        dismissDialog()
        super.onDestroy()
    }

    companion object {
        /**
         * These key codes count only when they come from a gamepad, because dispatchKeyEvent
         * checks the device first.
         */
        private val padButtons = mapOf(
            KeyEvent.KEYCODE_BUTTON_A to ControllerState.BUTTON_CROSS,
            KeyEvent.KEYCODE_BUTTON_B to ControllerState.BUTTON_MOON,
            KeyEvent.KEYCODE_BUTTON_X to ControllerState.BUTTON_BOX,
            KeyEvent.KEYCODE_BUTTON_Y to ControllerState.BUTTON_PYRAMID,
            KeyEvent.KEYCODE_BUTTON_L1 to ControllerState.BUTTON_L1,
            KeyEvent.KEYCODE_BUTTON_R1 to ControllerState.BUTTON_R1,
            KeyEvent.KEYCODE_BUTTON_L2 to ControllerState.BUTTON_L2,
            KeyEvent.KEYCODE_BUTTON_R2 to ControllerState.BUTTON_R2,
            KeyEvent.KEYCODE_BUTTON_THUMBL to ControllerState.BUTTON_L3,
            KeyEvent.KEYCODE_BUTTON_THUMBR to ControllerState.BUTTON_R3,
            KeyEvent.KEYCODE_BUTTON_START to ControllerState.BUTTON_OPTIONS,
            KeyEvent.KEYCODE_BUTTON_SELECT to ControllerState.BUTTON_SHARE,
            KeyEvent.KEYCODE_BUTTON_MODE to ControllerState.BUTTON_PS,
            KeyEvent.KEYCODE_DPAD_LEFT to ControllerState.BUTTON_DPAD_LEFT,
            KeyEvent.KEYCODE_DPAD_UP to ControllerState.BUTTON_DPAD_UP,
            KeyEvent.KEYCODE_DPAD_RIGHT to ControllerState.BUTTON_DPAD_RIGHT,
            KeyEvent.KEYCODE_DPAD_DOWN to ControllerState.BUTTON_DPAD_DOWN,
        )
    }
}
