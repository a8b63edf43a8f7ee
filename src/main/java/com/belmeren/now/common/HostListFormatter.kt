/*
 * Formats one manual host as a newline-prefixed list entry showing its name and server MAC.
 */
package com.belmeren.now.common

internal object HostListFormatter : ((SerializedManualHost) -> CharSequence) {
    override fun invoke(host: SerializedManualHost): CharSequence {
        val hostName = host.host
        val serverMac = host.serverMac
        // A null MAC prints as "unregistered", so such hosts stay in the list.
        return "\n - $hostName / ${serverMac ?: "unregistered"}"
    }
}
