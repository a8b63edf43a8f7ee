/*
 * Stand-in for the console itself (the streaming side a session of the lib stand-in talks to). It
 * listens on 127.0.0.1 and speaks the lib's line format (see com.belmeren.now.lib.StreamSession):
 * a hello with another registration key than [registKey] gets create_error REGIST_KEY_REJECTED;
 * while [loginPin] is set it asks for that PIN (again with incorrect=true after a wrong one); then
 * it sends connected and a frame line every FRAME_INTERVAL_MS. It records what sessions send:
 * hellos, PINs, controller states, stops.
 */
package com.belmeren.now.stubs

import android.util.Base64
import java.io.Closeable
import java.io.Writer
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class StandInConsole(
    private val registKey: ByteArray,
    @Volatile var loginPin: String? = null,
) : Closeable {
    private val server = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
    private val live = CopyOnWriteArrayList<Pair<Socket, Writer>>()

    val port: Int get() = server.localPort
    val hellos = CopyOnWriteArrayList<JSONObject>()
    val pins = CopyOnWriteArrayList<String>()
    val controllerStates = CopyOnWriteArrayList<JSONObject>()
    @Volatile var stops = 0
        private set

    init {
        Thread({
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (_: Exception) { break }
                Thread({ serve(socket) }, "StandInConsole session").start()
            }
        }, "StandInConsole").start()
    }

    private fun serve(socket: Socket) {
        val writer = socket.getOutputStream().writer(Charsets.UTF_8)
        val entry = socket to writer
        fun send(message: JSONObject) = synchronized(writer) {
            writer.write("$message\n")
            writer.flush()
        }
        try {
            val reader = socket.getInputStream().bufferedReader(Charsets.UTF_8)
            val hello = JSONObject(reader.readLine() ?: return)
            hellos += hello
            if (!Base64.decode(hello.getString("registKey"), Base64.NO_WRAP).contentEquals(registKey)) {
                send(JSONObject().put("type", "create_error").put("error", "REGIST_KEY_REJECTED"))
                return
            }
            loginPin?.let { expected ->
                send(JSONObject().put("type", "login_pin").put("incorrect", false))
                while (true) {
                    val message = JSONObject(reader.readLine() ?: return)
                    if (message.getString("type") != "login_pin") continue
                    val pin = message.getString("pin")
                    pins += pin
                    if (pin == expected) break
                    send(JSONObject().put("type", "login_pin").put("incorrect", true))
                }
            }
            live += entry
            send(JSONObject().put("type", "connected"))
            Thread({
                try {
                    while (!socket.isClosed) {
                        send(JSONObject().put("type", "frame"))
                        Thread.sleep(FRAME_INTERVAL_MS)
                    }
                } catch (_: Exception) {
                }
            }, "StandInConsole frames").start()
            while (true) {
                val message = JSONObject(reader.readLine() ?: break)
                when (message.getString("type")) {
                    "controller" -> controllerStates += message
                    "stop" -> {
                        stops++
                        break
                    }
                }
            }
        } catch (_: Exception) {
        } finally {
            live -= entry
            runCatching { socket.close() }
        }
    }

    /** Ends every accepted session with a quit of [reason] (a QuitReason name). */
    fun quit(reason: String) {
        live.forEach { (socket, writer) ->
            runCatching {
                synchronized(writer) {
                    writer.write("${JSONObject().put("type", "quit").put("reason", reason)}\n")
                    writer.flush()
                }
                // Half-closed so the quit line is not lost to a reset; the session hangs up then.
                socket.shutdownOutput()
            }
        }
    }

    /** The last controller state a session sent, or null before any. */
    val lastControllerState: JSONObject? get() = controllerStates.lastOrNull()

    override fun close() {
        runCatching { server.close() }
        live.forEach { runCatching { it.first.close() } }
    }

    private companion object {
        const val FRAME_INTERVAL_MS = 16L
    }
}
