/*
 * Tests ConsoleRelay against a local relay server placed in front of an echoing console: the TCP
 * listener copies each connection's input back, and the UDP socket returns each datagram to its
 * sender. The fields are set up in order: keys, the echo sockets, the play server, the relay
 * server, and then a real sessions/start call whose session and lease token the tests pass to
 * ConsoleRelay.open. init trusts the self-signed keys and starts the echo threads; stop restores
 * the default SSLContext and closes everything. One test shows both lanes carry data after a hello
 * with the granted token. The other shows that a wrong token gives no ready byte and that
 * malformed URLs are rejected.
 */
package com.belmeren.now.commercial

import com.belmeren.now.portal.ConsoleRelay
import com.belmeren.now.stubs.ConsoleRelayServer
import com.belmeren.now.stubs.PlayServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Under Robolectric, so the lanes use the platform's TLS provider. */
@RunWith(RobolectricTestRunner::class)
class ConsoleRelayTest {
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val keys = ConsoleRelayServer.selfSigned()
    /**
     * Saved before trust replaces the default context, and restored in stop so later tests do not
     * keep trusting these keys.
     */
    private val previous = SSLContext.getDefault()
    /** The console behind the relay: a TCP and a UDP port that echo what they get. */
    private val consoleTcp = ServerSocket(0, 4, loopback)
    private val consoleUdp = DatagramSocket(0, loopback)
    private val play = PlayServer()
    private val server = ConsoleRelayServer(keys, InetSocketAddress(loopback, consoleTcp.localPort), consoleUdp.localPort - 1, play)
    /** A play lease as the play stand-in's sessions/start grants it. */
    private val granted = play.account("09120000001").let { account ->
        account.balanceSeconds = 3_600
        val start = URL("${play.origin}/sessions/start").openConnection() as HttpURLConnection
        start.doOutput = true
        start.setRequestProperty("Authorization", "Bearer ${play.signIn(account)}")
        start.outputStream.use { it.write(JSONObject().put("requestId", "r-1").toString().toByteArray()) }
        JSONObject(start.inputStream.readBytes().decodeToString())
    }
    private val session = granted.getJSONObject("session")

    init {
        // ConsoleRelay uses the default socket factory: it trusts the stand-in's certificate here.
        ConsoleRelayServer.trust(keys)
        // The accept loop ends quietly when stop closes the listener, since runCatching swallows
        // the exception. Each connection copies input to output until the client half-closes, and
        // by then every byte has already been echoed.
        thread(isDaemon = true) { runCatching { while (true) consoleTcp.accept().let { s -> thread(isDaemon = true) { runCatching { s.getInputStream().copyTo(s.getOutputStream()) } } } } }
        thread(isDaemon = true) {
            val packet = DatagramPacket(ByteArray(1_500), 1_500)
            // receive shrinks packet.length to the size of the datagram it got, so the length is
            // reset to the full 1,500 before each receive; send goes back to the packet's source
            // address.
            runCatching { while (true) { packet.length = 1_500; consoleUdp.receive(packet); consoleUdp.send(packet) } }
        }
    }

    @After
    fun stop() {
        SSLContext.setDefault(previous)
        server.close()
        play.close()
        consoleTcp.close()
        consoleUdp.close()
    }

    /**
     * Defaults to the granted lease token; the refusal test passes a stale one instead.
     */
    private fun open(token: String = granted.getString("leaseToken")) =
        ConsoleRelay.open(server.url, session.getLong("consoleId"), session.getString("id"), session.getLong("generation"), token, signalReady = true)

    @Test
    fun lanesAuthorizeWithTheHelloAndCarryTcpAndUdp() {
        open().use { relay ->
            Socket(relay.localHost, relay.portBase).use { client ->
                client.soTimeout = 10_000
                // A single byte of 1 is the ready signal that signalReady = true asks for, sent
                // once the tunnel is up.
                assertEquals(1, client.getInputStream().read())
                client.getOutputStream().write("ping".toByteArray())
                // The reply still comes back after the client half-closes.
                client.shutdownOutput()
                // readNBytes(4) blocks until all four echoed bytes arrive, or until the 10-second
                // timeout.
                assertEquals("ping", String(client.getInputStream().readNBytes(4)))
            }
            DatagramSocket(0, loopback).use { client ->
                client.soTimeout = 10_000
                // The UDP lane listens on portBase + 1, next to the TCP lane on portBase.
                client.send(DatagramPacket("frame".toByteArray(), 5, loopback, relay.portBase + 1))
                val reply = DatagramPacket(ByteArray(1_500), 1_500)
                client.receive(reply)
                assertEquals("frame", String(reply.data, 0, reply.length))
            }
        }
        // Each lane sends its own hello, lane 0 for TCP and 1 for UDP; distinct folds any repeats.
        assertEquals(listOf(0, 1), server.hellos.map { it.getInt("lane") }.distinct())
        assertEquals(granted.getString("leaseToken"), server.hellos.first().getString("leaseToken"))
    }

    @Test
    fun aRefusedHelloClosesTheLaneAndBadUrlsAreRejected() {
        open("stale").use { relay ->
            Socket(relay.localHost, relay.portBase).use { client ->
                client.soTimeout = 10_000
                // No ready byte: the tunnel never came up.
                assertEquals(-1, client.getInputStream().read())
            }
        }
        // Only the TCP lane was opened, so exactly one hello was recorded, carrying the stale
        // token.
        assertEquals("stale", server.hellos.single().getString("leaseToken"))
        // Each URL must throw IllegalArgumentException: a wrong scheme, user info, port 0 and a
        // missing host.
        for (url in listOf("https://127.0.0.1:9443", "tls://user@127.0.0.1:9443", "tls://127.0.0.1:0", "tls:///path")) {
            assertThrows(url, IllegalArgumentException::class.java) { ConsoleRelay.open(url, 7, "s-1", 3, "token") }
        }
    }
}
