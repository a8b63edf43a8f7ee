/*
 * Stand-in for the console's native streaming library: the wake-up request. It sends one UDP
 * datagram holding the credential to the console's wake port and answers 0 once it is sent.
 */
package com.belmeren.now.lib

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

class DiscoveryService {
    companion object {
        /** [wakePort] null means the port that follows [portBase]'s console default: portBase + 2. */
        fun wakeup(service: DiscoveryService?, host: String, credential: ULong, ps5: Boolean, portBase: Int, wakePort: Int?): Int {
            val payload = "WAKEUP * HTTP/1.1\ncredential:$credential\ntarget:${if (ps5) "PS5" else "PS4"}\n".toByteArray()
            DatagramSocket().use {
                it.send(DatagramPacket(payload, payload.size, InetAddress.getByName(host), wakePort ?: (portBase + 2)))
            }
            return 0
        }
    }
}
