/*
 * Bundles all registered and manual hosts into one object for JSON export. fromDatabase takes the
 * first emission of each DAO's getAll stream and zips the two results. It then replaces each
 * manual host's database link with the server MAC of the registered host it points to.
 */
package com.belmeren.now.common

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import io.reactivex.Single
import io.reactivex.functions.BiFunction

@JsonClass(generateAdapter = true)
data class SerializedSettings(
	@Json(name = "registered_hosts")
	val registeredHosts: List<SerializedRegisteredHost>,
	@Json(name = "manual_hosts")
	val manualHosts: List<SerializedManualHost>,
) {
	companion object {
		/**
		 * serverMac is null when a manual host's registeredHost is null or matches no loaded id.
		 * If either stream completes without emitting, firstOrError makes the Single fail.
		 */
		fun fromDatabase(db: AppDatabase): Single<SerializedSettings> =
				Single.zip(
						db.registeredHostDao().getAll().firstOrError(),
						db.manualHostDao().getAll().firstOrError(),
						BiFunction { registeredHosts, manualHosts ->
							SerializedSettings(
									registeredHosts = registeredHosts.map(::SerializedRegisteredHost),
									manualHosts = manualHosts.map { manualHost ->
										SerializedManualHost(
												host = manualHost.host,
												serverMac = manualHost.registeredHost?.let { registeredHostId ->
													registeredHosts.find { it.id == registeredHostId }?.serverMac
												},
												externalPortBase = manualHost.externalPortBase,
												externalWakePort = manualHost.externalWakePort,
										)
									}
							)
						}
				)
	}
}
