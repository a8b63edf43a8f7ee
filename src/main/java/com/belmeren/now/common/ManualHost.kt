/*
 * Stores a manually entered host address as a Room row, optionally linked to a registered host and
 * carrying its external port settings.
 */
package com.belmeren.now.common

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * Deleting the linked registered host clears the link instead of deleting this row.
 */
@Entity(
    foreignKeys = [
        ForeignKey(
            entity = RegisteredHost::class,
            parentColumns = ["id"],
            childColumns = ["registeredHost"],
            onDelete = ForeignKey.SET_NULL,
            onUpdate = ForeignKey.CASCADE
        )
    ]
)
data class ManualHost(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val host: String,
    @ColumnInfo(index = true)
    val registeredHost: Long?,
    val externalPortBase: Int = 9295,
    val externalWakePort: Int? = null,
)
