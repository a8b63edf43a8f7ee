/*
 * Stand-in for the console relay (the TLS endpoint that ConsoleRelay tunnels to, not the real one).
 * It listens with TLS on 127.0.0.1 with the key of [keys] and reads one JSON hello line per
 * connection: a hello naming a live lease that [play] issued (consoleId, sessionId, generation,
 * leaseToken) gets the byte 1, any other the byte 0 and the connection closes. Lane 0 is then
 * piped to the console's TCP port, and its end half-closes that connection; lanes 1, 2 and 7 carry datagrams framed with a 2-byte
 * big-endian length, sent to the console's UDP port datagramBase + lane, and the console's answers
 * come back in the same frame. selfSigned makes a key and certificate for 127.0.0.1 with the JDK's keytool; trust makes
 * the JVM's default TLS context, which ConsoleRelay uses, trust it.
 */
package com.belmeren.now.stubs

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject

class ConsoleRelayServer(
    keys: KeyStore,
    private val console: InetSocketAddress,
    private val datagramBase: Int,
    private val play: PlayServer,
) : Closeable {
    private val context = SSLContext.getInstance("TLS").apply {
        init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }.keyManagers, null, null)
    }
    private val server = context.serverSocketFactory.createServerSocket(0, 16, InetAddress.getByName("127.0.0.1"))
    private val pool = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    private val open = CopyOnWriteArrayList<Closeable>()

    /** Every hello received, in order. */
    val hellos = CopyOnWriteArrayList<JSONObject>()

    val url: String get() = "tls://127.0.0.1:${server.localPort}"

    init {
        pool.execute {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                open += socket
                pool.execute { runCatching { lane(socket) }; runCatching { socket.close() } }
            }
        }
    }

    private fun lane(socket: Socket) {
        val input = socket.getInputStream()
        val line = ByteArrayOutputStream()
        while (true) {
            val next = input.read()
            if (next < 0 || next == '\n'.code) break
            line.write(next)
        }
        val hello = JSONObject(line.toString("UTF-8"))
        hellos += hello
        val admit = play.admitsRelay(hello)
        socket.getOutputStream().write(if (admit) 1 else 0)
        if (!admit) return
        val lane = hello.getInt("lane")
        if (lane == 0) Socket().use { target ->
            open += target
            target.connect(console, 2_000)
            val replies = pool.submit { runCatching { target.getInputStream().copyTo(socket.getOutputStream()) }; runCatching { socket.close() } }
            input.copyTo(target.getOutputStream())
            // The lane's end half-closes toward the console, whose replies still come back.
            target.shutdownOutput()
            replies.get()
        } else if (lane in setOf(1, 2, 7)) DatagramSocket().use { datagrams ->
            open += datagrams
            datagrams.connect(InetSocketAddress(console.address, datagramBase + lane))
            pool.execute {
                val packet = DatagramPacket(ByteArray(65507), 65507)
                runCatching {
                    while (true) {
                        packet.length = packet.data.size
                        datagrams.receive(packet)
                        val output = socket.getOutputStream()
                        output.write(byteArrayOf((packet.length ushr 8).toByte(), packet.length.toByte()) + packet.data.copyOf(packet.length))
                        output.flush()
                    }
                }
            }
            val frames = DataInputStream(input)
            while (true) {
                val data = ByteArray(frames.readUnsignedShort())
                frames.readFully(data)
                datagrams.send(DatagramPacket(data, data.size))
            }
        }
    }

    override fun close() {
        server.close()
        open.forEach { runCatching { it.close() } }
        pool.shutdownNow()
    }

    companion object {
        val PASSWORD = "relay-stand-in".toCharArray()

        /** Makes the default TLS context trust [keys]' certificate; returns the context it replaced. */
        fun trust(keys: KeyStore): SSLContext = SSLContext.getDefault().also {
            SSLContext.setDefault(SSLContext.getInstance("TLS").apply {
                init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers, null)
            })
        }

        /** A fresh EC key with a self-signed certificate for 127.0.0.1 (subject and IP address). */
        fun selfSigned(): KeyStore {
            val file = File.createTempFile("relay", ".p12").also { it.delete() }
            try {
                val process = ProcessBuilder(
                    File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "relay",
                    "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", file.path,
                    "-storepass", String(PASSWORD), "-keypass", String(PASSWORD),
                ).redirectErrorStream(true).start()
                val output = process.inputStream.readBytes().decodeToString()
                check(process.waitFor() == 0) { output }
                return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD) } }
            } finally {
                file.delete()
            }
        }
    }
}
