/*
 * A single-row record of the last provisioning, fixed at id 1.
 */
package com.belmeren.now.common

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.belmeren.now.lib.Target
import java.util.Base64
import java.util.regex.Pattern
import org.json.JSONObject

@Entity
data class PortalProvisioning(
    @PrimaryKey
    val id: Int = 1,
    val fingerprint: String,
    val consoleIds: String,
)

/*
 * Turns a JSON settings export into a SerializedSettings value, throwing on anything malformed
 * instead of skipping it. Registered hosts are decoded first and their MACs collected into a set.
 * Manual hosts are then checked against that set, so the registered pass must come first. Errors
 * surface from require, the JSONObject getters, Base64 decoding or Target.valueOf.
 */
fun parsePortalSettings(json: String): SerializedSettings {
    val v = JSONObject(json)
    // Only this exact format tag and version 2 are accepted.
    require(v.getString("format") == "chiaki-settings" && v.getInt("version") == 2)
    val settings = v.getJSONObject("settings")
    val registeredHosts = settings.getJSONArray("registered_hosts")
    val manualHosts = settings.getJSONArray("manual_hosts")
    // Both arrays must be non-empty; an export with no hosts is rejected.
    require(registeredHosts.length() > 0 && manualHosts.length() > 0)

    val regHostsList = ArrayList<SerializedRegisteredHost>(registeredHosts.length())

    // Treats a JSON null, a missing key and an empty string alike as null, since optString returns
    // "" for the latter two.
    fun JSONObject.getOptString(key: String): String? {
        if (this.isNull(key))
            return null
        val value = this.optString(key)
        if (value.isNotEmpty())
            return value
        return null
    }

    for (i in 0..<registeredHosts.length()) {
        val registeredHost = registeredHosts.getJSONObject(i)
        // Whitespace is stripped first so wrapped base64 still decodes, because the basic decoder
        // rejects whitespace.
        val rpKey = Base64.getDecoder()
            .decode(Pattern.compile("\\s").matcher(registeredHost.getString("rp_key")).replaceAll(""))
        val rpRegistKey = Base64.getDecoder()
            .decode(Pattern.compile("\\s").matcher(registeredHost.getString("rp_regist_key")).replaceAll(""))
        require(rpKey.size == 16 && rpRegistKey.size == 16)
        // The registration key holds a NUL-terminated unsigned decimal number
        val rpRegistKeyStr = rpRegistKey.takeWhile { it != 0.toByte() }.toByteArray().decodeToString()
        // A key whose first byte is NUL yields "" and fails, as do non-digit bytes before the
        // first NUL.
        require(rpRegistKeyStr.isNotEmpty() && rpRegistKeyStr.toULongOrNull() != null)

        regHostsList.add(
            SerializedRegisteredHost(
                target = Target.valueOf(registeredHost.getString("target")),
                apSsid = registeredHost.getOptString("ap_ssid"),
                apBssid = registeredHost.getOptString("ap_bssid"),
                apKey = registeredHost.getOptString("ap_key"),
                apName = registeredHost.getOptString("ap_name"),
                serverMac = MacAddress(registeredHost.getString("server_mac")),
                serverNickname = registeredHost.getOptString("server_nickname"),
                rpRegistKey = rpRegistKey,
                rpKeyType = registeredHost.getInt("rp_key_type"),
                rpKey = rpKey,
            )
        )
    }
    // No two registered hosts may share a server MAC.
    require(regHostsList.map { it.serverMac }.distinct().size == regHostsList.size)

    val regHostMacs = regHostsList.map { it.serverMac }.toSet()
    val manualHostsList = ArrayList<SerializedManualHost>(manualHosts.length())

    for (i in 0..<manualHosts.length()) {
        val manualHost = manualHosts.getJSONObject(i)

        val host = manualHost.getString("host").trim()
        // The length limit applies after trimming; inner whitespace or control characters are
        // rejected outright.
        require(
            host.isNotEmpty() && host.length <= 253 &&
                host.none { it.isWhitespace() || it.isISOControl() }
        )
        val serverMac = MacAddress(manualHost.getString("server_mac"))
        // Every manual host must point at a registered host's MAC.
        require(regHostMacs.contains(serverMac))

        // Must be a JSON integer, not a string or fraction; the cap 65535 - 8 = 65527 leaves room
        // for eight ports above the base. If absent, 9295 is used.
        val externalPortBase: Int =
            if (manualHost.has("external_port_base")) manualHost.get("external_port_base")
                    .takeIf { it is Int && it in 1..65535 - 8 } as? Int
                ?: throw IllegalArgumentException("Invalid external_port_base")
            else
                9295
        val externalWakePort: Int? =
            if (manualHost.has("external_wake_port")) manualHost.get("external_wake_port")
                .takeIf { it is Int && it in 1..65535 } as? Int
                ?: throw IllegalArgumentException("Invalid external_wake_port")
            else
                null

        manualHostsList.add(
            SerializedManualHost(
                host = host,
                serverMac = serverMac,
                externalPortBase = externalPortBase,
                externalWakePort = externalWakePort
            )
        )
    }
    // Entries equal to an earlier one are dropped before the coverage check and the return.
    val distinctManualHosts = manualHostsList.distinct()
    // Every registered host needs at least one manual host.
    for (mac in regHostMacs) {
        require(distinctManualHosts.any { it.serverMac == mac })
    }

    return SerializedSettings(
        registeredHosts = regHostsList,
        manualHosts = distinctManualHosts,
    )
}
