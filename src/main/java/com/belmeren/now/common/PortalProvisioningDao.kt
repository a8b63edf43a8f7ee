/*
 * Room data access for registered hosts, manual hosts and a single provisioning marker, which
 * provision uses to merge imported settings into the database. Provision first upserts registered
 * hosts by serverMac. It then reconciles manual hosts against the resulting ids. Finally it
 * records which registered host ids it wrote, so that the next run can tell which stored manual
 * hosts came from an earlier import.
 */
package com.belmeren.now.common

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
abstract class PortalProvisioningDao {

    @Query("select * from portalprovisioning where id=1")
    abstract fun marker(): PortalProvisioning?

    @Insert
    abstract fun insert(manualHost: ManualHost)

    @Insert
    abstract fun insert(registeredHost: RegisteredHost): Long

    @Update
    abstract fun update(registeredHost: RegisteredHost)

    @Update
    abstract fun update(manualHost: ManualHost)

    @Delete
    abstract fun delete(manualHost: ManualHost)

    /**
     * Provision always writes id 1, so REPLACE keeps exactly one marker row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun saveMarker(provisioning: PortalProvisioning)

    @Query("select * from registeredhost")
    abstract fun registered(): List<RegisteredHost>

    @Query("select * from manualhost")
    abstract fun manual(): List<ManualHost>

    /**
     * Room runs the whole body as one transaction, so a failure part way through rolls back every
     * insert, update and delete.
     */
    @Transaction
    open fun provision(settings: SerializedSettings, fingerprint: String) {
        val marker = marker()
        // These are the ids of registered hosts written by the previous run; pieces that don't
        // parse as numbers are dropped.
        val lastConsoleIds = marker?.consoleIds?.split(',')?.mapNotNull(String::toLongOrNull)?.toSet() ?: emptySet()
        val registeredByServerMac = registered().associateBy { it.serverMac }.toMutableMap()
        settings.registeredHosts.forEach { hostSettings ->
            val currentHost = registeredByServerMac[hostSettings.serverMac]
            val host = RegisteredHost(
                id = currentHost?.id ?: 0,
                target = hostSettings.target,
                apSsid = hostSettings.apSsid,
                apBssid = hostSettings.apBssid,
                apKey = hostSettings.apKey,
                apName = hostSettings.apName,
                serverMac = hostSettings.serverMac,
                serverNickname = hostSettings.serverNickname,
                rpRegistKey = hostSettings.rpRegistKey,
                rpKeyType = hostSettings.rpKeyType,
                rpKey = hostSettings.rpKey,
            )
            if (currentHost == null) {
                // New hosts have their generated id stored so that manual hosts below can link to
                // them; a repeated serverMac later in the list updates this row.
                registeredByServerMac[hostSettings.serverMac] = host.copy(id = insert(host))
            } else {
                update(host)
                registeredByServerMac[hostSettings.serverMac] = host
            }
        }
        val manualExisting = manual()
        val manualImported = settings.manualHosts.map {
            ManualHost(
                host = it.host,
                registeredHost = registeredByServerMac[it.serverMac]?.id,
                externalPortBase = it.externalPortBase,
                externalWakePort = it.externalWakePort,
            )
        }.toSet()
        // Manual hosts from an earlier provisioning that are no longer part of the imported settings
        val previouslyImportedManual = manualExisting.filter {
            // A null registeredHost never matches, so unlinked manual hosts are never deleted
            // here.
            it.registeredHost in lastConsoleIds && !manualImported.contains(it.copy(id = 0))
        }.toMutableList()
        // These are the imported entries not already stored exactly, compared with ids zeroed.
        val manualToUpdate = (manualImported - manualExisting.map { it.copy(id = 0) })
            .groupBy { it.host to it.registeredHost }
        manualToUpdate.forEach { (key, hosts) ->
            val existing = previouslyImportedManual.filter {
                it.host == key.first && it.registeredHost == key.second
            }.singleOrNull()
            // Example: stored row 7 ("a", host 3, port base 9295) plus one imported ("a", 3,
            // 10000) updates row 7 in place instead of deleting and inserting.
            if (hosts.size == 1 && existing != null) {
                update(hosts.single().copy(id = existing.id))
                previouslyImportedManual -= existing
            } else hosts.forEach {
                insert(it)
            }
        }
        previouslyImportedManual.forEach {
            delete(it)
        }
        // Ids follow the settings order; getValue cannot miss, because every serverMac from the
        // settings was put in the map above.
        saveMarker(PortalProvisioning(fingerprint = fingerprint, consoleIds = settings.registeredHosts.map { registeredByServerMac.getValue(it.serverMac).id }.joinToString(",")))
    }

}
