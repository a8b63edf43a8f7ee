/*
 * An offer stays installable only if the latest offer matches its version and checksum and keeps
 * any required flag.
 */
package com.belmeren.now.commercial

data class AmnUpdateOffer(val version: Long, val checksum: String, val required: Boolean) {
    fun stillInstallable(latest: AmnUpdateOffer?): Boolean = latest != null &&
        version == latest.version && checksum == latest.checksum &&
        (!required || latest.required)
}
