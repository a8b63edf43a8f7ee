/*
 * A single-row record of the last provisioning, fixed at id 1.
 */
package com.belmeren.now.common

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class PortalProvisioning(
    @PrimaryKey
    val id: Int = 1,
    val fingerprint: String,
    val consoleIds: String,
)
