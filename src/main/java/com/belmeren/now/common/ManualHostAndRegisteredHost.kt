/*
 * Pairs a manual host row with the registered host its registeredHost column points to, if any.
 */
package com.belmeren.now.common

import androidx.room.Embedded
import androidx.room.Relation

data class ManualHostAndRegisteredHost(
    @Embedded val manualHost: ManualHost,
    @Relation(
        parentColumn = "registeredHost",
        entityColumn = "id"
    )
    val registeredHost: RegisteredHost?
)
