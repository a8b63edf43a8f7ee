/*
 * Stand-in for the console's native streaming library: one streaming session. It opens a TCP
 * connection to hostAddr at externalPortBase (through a ConsoleRelay tunnel when one sits between)
 * and speaks one JSON object per line:
 *   out: {"type":"hello","registKey":b64,"rpKey":b64,"ps5":bool,"video":{"width","height","fps","bitrate","codec"}}
 *        {"type":"login_pin","pin":"1234"}
 *        {"type":"controller","buttons":int,"leftX","leftY","rightX","rightY"}   (sticks -32768..32767)
 *        {"type":"stop"}
 *   in:  {"type":"login_pin","incorrect":bool}   {"type":"connected"}   {"type":"frame"}
 *        {"type":"create_error","error":CreateError name}   {"type":"quit","reason":QuitReason name}
 * Every frame line counts as one rendered frame. States go to the listener on the session's thread.
 */
package com.belmeren.now.lib

import android.util.Base64
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.Writer
import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONObject

/** Buttons held as a bitmask and both sticks, each axis from -32768 to 32767 (right and down positive). */
data class ControllerState(
    val buttons: Int = 0,
    val leftX: Short = 0,
    val leftY: Short = 0,
    val rightX: Short = 0,
    val rightY: Short = 0,
) {
    companion object {
        const val BUTTON_CROSS = 1 shl 0
        const val BUTTON_MOON = 1 shl 1
        const val BUTTON_BOX = 1 shl 2
        const val BUTTON_PYRAMID = 1 shl 3
        const val BUTTON_DPAD_LEFT = 1 shl 4
        const val BUTTON_DPAD_RIGHT = 1 shl 5
        const val BUTTON_DPAD_UP = 1 shl 6
        const val BUTTON_DPAD_DOWN = 1 shl 7
        const val BUTTON_L1 = 1 shl 8
        const val BUTTON_R1 = 1 shl 9
        const val BUTTON_L3 = 1 shl 10
        const val BUTTON_R3 = 1 shl 11
        const val BUTTON_OPTIONS = 1 shl 12
        const val BUTTON_SHARE = 1 shl 13
        const val BUTTON_TOUCHPAD = 1 shl 14
        const val BUTTON_PS = 1 shl 15
        const val BUTTON_L2 = 1 shl 16
        const val BUTTON_R2 = 1 shl 17
    }
}

class StreamSession(private val connectInfo: ConnectInfo, private val listener: Listener) {
    interface Listener {
        fun onConnected()
        fun onLoginPinRequest(pinIncorrect: Boolean)
        fun onCreateError(error: CreateError)
        fun onQuit(reason: QuitReason)
    }

    private val socket = Socket()
    private var writer: Writer? = null
    private var controllerState = ControllerState()
    private var connected = false
    @Volatile private var stopped = false

    @Volatile var renderedFrames = 0L
        private set

    fun start() {
        Thread(::run, "StreamSession").start()
    }

    private fun run() {
        try {
            socket.connect(InetSocketAddress(connectInfo.hostAddr, connectInfo.externalPortBase), CONNECT_TIMEOUT_MS)
            socket.tcpNoDelay = true
        } catch (_: Exception) {
            if (!stopped) listener.onCreateError(CreateError.CONNECTION_FAILED)
            return
        }
        var reason = QuitReason.CONNECTION_LOST
        try {
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
            synchronized(this) { writer = socket.getOutputStream().writer(Charsets.UTF_8) }
            val video = connectInfo.videoProfile
            send(JSONObject()
                .put("type", "hello")
                .put("registKey", Base64.encodeToString(connectInfo.rpRegistKey, Base64.NO_WRAP))
                .put("rpKey", Base64.encodeToString(connectInfo.rpKey, Base64.NO_WRAP))
                .put("ps5", connectInfo.ps5)
                .put("video", JSONObject()
                    .put("width", video.width).put("height", video.height).put("fps", video.maxFPS)
                    .put("bitrate", video.bitrate).put("codec", video.codec.name)))
            while (true) {
                val message = JSONObject(reader.readLine() ?: break)
                when (message.getString("type")) {
                    "frame" -> renderedFrames++
                    "login_pin" -> listener.onLoginPinRequest(message.optBoolean("incorrect"))
                    "connected" -> {
                        // Input given before the console accepted the session goes out now.
                        synchronized(this) {
                            connected = true
                            if (controllerState != ControllerState()) send(controllerMessage(controllerState))
                        }
                        listener.onConnected()
                    }
                    "create_error" -> {
                        if (!stopped) listener.onCreateError(CreateError.valueOf(message.getString("error")))
                        return
                    }
                    "quit" -> {
                        reason = QuitReason.valueOf(message.getString("reason"))
                        break
                    }
                }
            }
        } catch (_: Exception) {
        } finally {
            runCatching { socket.close() }
        }
        when {
            stopped -> listener.onQuit(QuitReason.STOPPED)
            // A console that hangs up before accepting the session failed its creation.
            !connected && reason == QuitReason.CONNECTION_LOST -> listener.onCreateError(CreateError.CONNECTION_FAILED)
            else -> listener.onQuit(reason)
        }
    }

    @Synchronized
    private fun send(message: JSONObject) {
        val out = writer ?: return
        try {
            out.write("$message\n")
            out.flush()
        } catch (_: Exception) {
            runCatching { socket.close() }
        }
    }

    private fun controllerMessage(state: ControllerState) = JSONObject()
        .put("type", "controller")
        .put("buttons", state.buttons)
        .put("leftX", state.leftX.toInt()).put("leftY", state.leftY.toInt())
        .put("rightX", state.rightX.toInt()).put("rightY", state.rightY.toInt())

    fun setLoginPin(pin: String) {
        send(JSONObject().put("type", "login_pin").put("pin", pin))
    }

    @Synchronized
    fun setControllerState(state: ControllerState) {
        if (state == controllerState) return
        controllerState = state
        if (connected) send(controllerMessage(state))
    }

    /** Ends the session; the listener then hears onQuit(STOPPED) from the session's thread. */
    fun stop() {
        if (stopped) return
        stopped = true
        Thread {
            send(JSONObject().put("type", "stop"))
            runCatching { socket.close() }
        }.start()
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 6_000
    }
}
