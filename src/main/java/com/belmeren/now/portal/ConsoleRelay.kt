/*
 * Exposes a remote console relay on loopback ports: one TCP listener and three UDP sockets at
 * fixed offsets from its port, each bridged to its own TLS connection to the endpoint. The factory
 * validates the URL and binds the ports. Every accepted TCP client and every UDP sender gets a
 * lane connection from connect, which authorizes with a JSON hello before any data flows. All
 * sockets pass through keep into one shared set, so close can drop them all and stop the worker
 * pool, and keep refuses new sockets once the relay is closed.
 */
package com.belmeren.now.portal

import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.net.URISyntaxException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.json.JSONObject

class ConsoleRelay private constructor(
    private val endpoint: URI,
    private val consoleId: Long,
    private val sessionId: String,
    private val generation: Long,
    private val leaseToken: String,
    private val signalReady: Boolean
) : Closeable {
    val localHost = "127.0.0.1"
    private val loopback = InetAddress.getByName(localHost)
    /**
     * Every live socket registered by keep; drop removes entries, and close drains a snapshot of
     * the set.
     */
    private val sockets = ConcurrentHashMap.newKeySet<Closeable>()
    private val workers = Executors.newCachedThreadPool()
    @Volatile
    private var closed = false
    /**
     * Port of the TCP listener, zero until listen succeeds; the UDP lanes sit at portBase + 1, + 2
     * and + 7.
     */
    var portBase = 0
        private set

    private fun listen() {
        // Up to 48 attempts, each on a new ephemeral port, because the fixed UDP offsets may
        // already be taken.
        repeat(48) {
            val control = ServerSocket(0, 12, loopback)
            val base = control.localPort
            val datagrams = ArrayList<Pair<Int, DatagramSocket>>()
            try {
                // Keeps base + 7 inside the port range: a base of 65527 puts the last UDP socket
                // on 65534.
                require(base <= 65527)
                listOf(1, 2, 7).forEach {
                    datagrams += it to DatagramSocket(InetSocketAddress(loopback, base + it))
                }
            } catch (_: Exception) {
                // On any bind failure every socket of this attempt is closed and the next attempt
                // starts.
                control.close()
                datagrams.forEach { it.second.close() }
                return@repeat
            }
            portBase = base
            keep(control)
            datagrams.forEach { (offset, socket) ->
                keep(socket)
                workers.execute { datagrams(offset, socket) }
            }
            // The accept loop ends when accept throws, which happens once close drops the
            // listener.
            workers.execute {
                while (!closed) {
                    try {
                        val socket = keep(control.accept())
                        workers.execute { pipeControl(socket) }
                    } catch (_: Exception) {
                        return@execute
                    }
                }
            }
            return
        }
        throw IOException("No loopback ports available")
    }

    private fun pipeControl(socket: Socket) {
        try {
            val remote = connect(0)
            try {
                socket.tcpNoDelay = true
                // This byte is written only after connect has authorized the lane, so the local
                // client learns that the tunnel is up.
                if (signalReady) socket.getOutputStream().write(1)
                workers.execute {
                    try {
                        socket.getInputStream().copyTo(remote.getOutputStream())
                        // Half-closes upstream after local EOF, so replies can still arrive in the
                        // other direction.
                        remote.shutdownOutput()
                    } catch (_: Exception) {
                        drop(remote)
                    }
                }
                remote.getInputStream().copyTo(socket.getOutputStream())
            } finally {
                drop(remote)
            }
        } catch (_: Exception) {
        } finally {
            drop(socket)
        }
    }

    private fun datagrams(lane: Int, socket: DatagramSocket) {
        // 65507 bytes is the largest IPv4 UDP payload, so no datagram is truncated.
        val receive = DatagramPacket(ByteArray(65507), 65507)
        var tls: SSLSocket? = null
        var owner: SocketAddress? = null
        try {
            while (!closed) {
                // receive shrinks length to the size of the last datagram, so it is reset before
                // each call.
                receive.length = receive.data.size
                socket.receive(receive)
                // A new sender or a lost tunnel opens a fresh lane connection.
                if (owner != receive.socketAddress || tls?.isClosed != false) {
                    tls?.let(::drop)
                    owner = receive.socketAddress
                    // Replies always go to the sender that opened this lane connection.
                    val peer = receive.socketAddress
                    tls = try {
                        connect(lane)
                    } catch (_: Exception) {
                        // A failed connect leaves tls null. The write below then fails and the
                        // datagram is lost, and the next datagram retries the connection.
                        null
                    }
                    tls?.let { remote ->
                        workers.execute {
                            try {
                                val input = DataInputStream(remote.getInputStream())
                                val data = ByteArray(65507)
                                while (!closed) {
                                    // Replies use the same 2-byte length frame. A length over the
                                    // buffer ends this reader and drops the connection.
                                    val length = input.readUnsignedShort()
                                    require(length <= data.size)
                                    input.readFully(data, 0, length)
                                    socket.send(DatagramPacket(data, length, peer))
                                }
                            } catch (_: Exception) {
                            } finally {
                                drop(remote)
                            }
                        }
                    }
                }
                try {
                    // Frame: 2-byte big-endian length followed by the payload.
                    val frame = ByteArray(receive.length + 2)
                    // For a 300-byte datagram the header bytes are 0x01 and 0x2C.
                    frame[0] = (receive.length ushr 8).toByte()
                    frame[1] = receive.length.toByte()
                    receive.data.copyInto(frame, 2, receive.offset, receive.offset + receive.length)
                    tls!!.getOutputStream().write(frame)
                } catch (_: Exception) {
                    tls?.let(::drop)
                    tls = null
                }
            }
        } catch (_: Exception) {
        } finally {
            tls?.let(::drop)
        }
    }

    private fun connect(lane: Int): SSLSocket {
        val host = endpoint.host
        // A port of -1 means the URL gave none, so 443 is used.
        val port = if (endpoint.port >= 0) endpoint.port else 443
        val raw = keep(Socket())
        return try {
            raw.connect(InetSocketAddress(host, port), 6_000)
            val tls = keep((SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(raw, host, port, true) as SSLSocket)
            // The TLS socket was created with autoClose, so it now owns raw, and closing it closes
            // raw.
            sockets.remove(raw)
            try {
                tls.tcpNoDelay = true
                // Bounds the handshake and authorization to 6 s; it is reset to 0 after
                // authorization so idle lanes don't time out.
                tls.soTimeout = 6_000
                tls.sslParameters = tls.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                tls.startHandshake()
                // One JSON line authorizes the lane; the relay answers with a single 1 byte.
                val hello = JSONObject()
                    .put("consoleId", consoleId)
                    .put("sessionId", sessionId)
                    .put("generation", generation)
                    .put("leaseToken", leaseToken)
                    .put("lane", lane)
                tls.getOutputStream().write("$hello\n".toByteArray())
                // read returns -1 on EOF, which also counts as a refusal.
                if (tls.getInputStream().read() != 1) throw IOException("Relay authorization expired")
                tls.soTimeout = 0
                tls
            } catch (failure: Exception) {
                drop(tls)
                throw failure
            }
        } catch (failure: Exception) {
            drop(raw)
            throw failure
        }
    }

    /**
     * Close errors are ignored, so drop can be called repeatedly on the same socket.
     */
    private fun drop(socket: Closeable) {
        sockets.remove(socket)
        runCatching { socket.close() }
    }

    /**
     * Synchronized with close, so no socket can join the set after close has taken its snapshot;
     * late sockets are closed instead.
     */
    @Synchronized
    private fun <T : Closeable> keep(socket: T): T {
        if (closed) {
            socket.close()
            throw IOException("Relay closed")
        }
        sockets.add(socket)
        return socket
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        sockets.toList().forEach(::drop)
        // shutdownNow interrupts the workers; those blocked on sockets are released because the
        // sockets were closed first.
        workers.shutdownNow()
    }

    companion object {
        @Throws(IOException::class, URISyntaxException::class)
        fun open(
            url: String,
            consoleId: Long,
            sessionId: String,
            generation: Long,
            leaseToken: String,
            signalReady: Boolean = false
        ): ConsoleRelay {
            val endpoint = URI(url)
            // Only tls URLs with a host and no user info are accepted; require throws
            // IllegalArgumentException otherwise.
            require(endpoint.scheme == "tls" && endpoint.host != null && endpoint.userInfo == null)
            require(endpoint.port == -1 || endpoint.port in 1..65535)
            return ConsoleRelay(endpoint, consoleId, sessionId, generation, leaseToken, signalReady).apply {
                // If listen throws, the half-built relay is closed before the failure is rethrown.
                try { listen() } catch (failure: Exception) { close(); throw failure }
            }
        }
    }
}
