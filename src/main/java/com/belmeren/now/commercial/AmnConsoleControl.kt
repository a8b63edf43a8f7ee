/*
 * Keeps one admin control lease per device, stored under AMN_CONTROL_LEASE and guarded by a single
 * mutex shared by start, finish and recovery. Starting ends any leftover lease, then allocates a
 * new one. A pending requestId is persisted before the allocation call, so a retry reuses it.
 * Before a transport is prepared, server replies are checked against the lease's mode, id, console
 * and generation. Releasing sends "end" and drops the stored lease only while its id and token
 * still match .
 */
package com.belmeren.now.commercial

import android.content.Context
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

private val amnControlLock = Mutex()
private const val AMN_CONTROL_REQUEST = "amnConsoleControlRequest"
const val AMN_CONTROL_LEASE = "amnConsoleControlLease"

/**
 * The requestId survives failed attempts for the same console, so a retry after a lost reply sends
 * the same id ; a different console always gets a fresh UUID .
 */
private suspend fun amnAllocateControl(api: PlayApi, consoleId: Long): Pair<JSONObject, JSONObject> {
    val request = api.store.edit { state ->
        val pending = state.optJSONObject(AMN_CONTROL_REQUEST)
        if (pending == null || pending.optLong("consoleId") != consoleId) {
            state.put(AMN_CONTROL_REQUEST, JSONObject()
                .put("consoleId", consoleId).put("requestId", java.util.UUID.randomUUID().toString()))
        }
    }.getJSONObject(AMN_CONTROL_REQUEST)
    val grant = try {
        api.request("admin/consoles/$consoleId/control-sessions", JSONObject()
            .put("requestId", request.getString("requestId"))
            .put("deviceId", api.store.device()), true, null, true)
    } catch (error: PlayFailure) {
        // A 4xx reply discards the pending requestId so the next attempt mints a new one ; other
        // failures keep it for reuse .
        if (error.status in 400..499) api.store.edit { it.remove(AMN_CONTROL_REQUEST) }
        throw error
    }
    // A grant whose session is already closing or ended is never stored as a lease .
    if (grant.optJSONObject("session")?.optString("state") in setOf("closing", "ended")) {
        api.store.edit { it.remove(AMN_CONTROL_REQUEST) }
        throw IllegalStateException("نشست مدیریت کنسول پایان یافت .")
    }
    val lease = amnControlLease(grant, consoleId)
    // Storing the lease and removing the pending request happen in one edit, so a granted
    // allocation leaves exactly one of them behind .
    api.store.edit { state ->
        state.put(AMN_CONTROL_LEASE, lease)
        state.remove(AMN_CONTROL_REQUEST)
    }
    return lease to grant
}

/**
 * "profile" is sent with a null body, while "heartbeat" and "end" send an empty JSON object .
 */
suspend fun amnControlCall(api: PlayApi, lease: JSONObject, action: String) =
    api.request(amnControlPath(lease, action), if (action == "profile") null else JSONObject(), false, lease, action == "profile")

// Local elapsed-clock deadline : send time plus the server's remaining validity .
fun amnControlDeadline(lease: JSONObject, reply: JSONObject): Long {
    val session = reply.getJSONObject("session")
    if (session.optString("transport") != DIRECT_TRANSPORT) {
        throw IllegalStateException(AMN_CONTROL_ROUTE_UNAVAILABLE)
    }
    // Any mismatch between the reply and the lease throws IllegalStateException, so a replaced or
    // ended session is not extended .
    check(lease.getString("mode") == "admin" && session.getString("mode") == "admin" &&
        session.getString("state") == "active" && session.getString("id") == lease.getString("id") &&
        session.getLong("consoleId") == lease.getLong("consoleId") &&
        session.getLong("generation") == lease.getLong("generation")) { "نشست مدیریت کنسول پایان یافت ." }
    // Both instants come from the server, so device clock skew cancels out : expiresAt 10:00:30
    // and serverNow 10:00:00 give 30000, and sent at elapsed 5000 that yields 35000. A past expiry
    // clamps to the send time .
    val remaining = Instant.parse(session.getString("expiresAt")).toEpochMilli() -
        Instant.parse(reply.getString("serverNow")).toEpochMilli()
    return reply.getLong("_sentElapsedMs") + remaining.coerceAtLeast(0)
}

fun amnControlLease(reply: JSONObject, consoleId: Long): JSONObject {
    val session = reply.getJSONObject("session")
    require(session.getString("mode") == "admin" && session.getLong("consoleId") == consoleId &&
        session.getString("state") == "active")
    val sessionId = amnControlUuid(session.getString("id"))
    return JSONObject()
        .put("id", sessionId)
        .put("mode", "admin")
        .put("consoleId", consoleId)
        .put("generation", session.getLong("generation"))
        .put("token", reply.getString("leaseToken").also { require(it.isNotBlank()) })
}

fun amnControlPath(lease: JSONObject, action: String): String {
    // Only these three actions can form a path, and the id is validated again before it enters the
    // URL .
    require(lease.getString("mode") == "admin" && action in setOf("profile", "heartbeat", "end"))
    return "admin/console-control-sessions/${amnControlUuid(lease.getString("id"))}/$action"
}

fun amnControlUuid(value: String): String {
    // The round trip rejects non-canonical forms that fromString still parses, such as uppercase
    // hex, because toString yields lowercase .
    require(value.length == 36 && java.util.UUID.fromString(value).toString() == value)
    return value
}

/**
 * Nothing happens when the stored lease is missing or belongs to another session .
 */
suspend fun amnFinishControl(api: PlayApi, sessionId: String) = amnControlLock.withLock {
    api.amnStoredControl(sessionId)?.let { amnRelease(api, it) }
}

// Releases the stored lease unless a transport that is live on this endpoint
// still owns it ; that transport remains the sole owner for cleanup .
suspend fun amnRecoverControl(api: PlayApi) {
    // This unlocked read only picks the id ; the lease is read again under the lock before release
    // .
    val sessionId = api.store.read().optJSONObject(AMN_CONTROL_LEASE)?.optString("id") ?: return
    amnControlLock.withLock {
        if (PlayTransport.find(sessionId) != null) return
        api.amnStoredControl(sessionId)?.let { amnRelease(api, it) }
    }
}

suspend fun PlayApi.amnStartControl(
    context: Context,
    consoleId: Long,
    stillInterested: () -> Boolean = { true }
): PlayTransport? = amnControlLock.withLock {
    require(consoleId > 0)
    // Only one session may run on the device, so any active transport blocks a new start .
    if (PlayTransport.hasActiveTransport()) throw IllegalStateException("نشست باز این دستگاه را ابتدا ببندید .")
    // A lease left from an earlier run is ended first ; if that fails, the error stops the start
    // before allocation .
    this.store.read().optJSONObject(AMN_CONTROL_LEASE)?.let { amnRelease(this, it) }
    check(stillInterested())
    // Allocation runs non-cancellable so that a granted lease is always stored .
    val (lease, grant) =
        withContext(NonCancellable) { amnAllocateControl(this@amnStartControl, consoleId) }
    try {
        // Cancellation is deferred during allocation and observed here, so the catch below still
        // ends the granted lease .
        currentCoroutineContext().ensureActive()
        check(stillInterested())
        return PlayTransport.prepare(context, this, lease, grant, stillInterested)
    } catch (error: Exception) {
        // The transport is closed only if it is an admin transport holding this exact credential .
        PlayTransport.find(lease.getString("id"))
            ?.takeIf { it.isAdminControl && it.ownsCredential(lease) }?.close()
        withContext(NonCancellable) {
            // An IOException while ending is swallowed so the original error propagates ; the
            // stored lease then remains for amnRecoverControl .
            try {
                amnRelease(this@amnStartControl, lease)
            } catch (_: IOException) {
            }
        }
        throw error
    }
}

private suspend fun amnRelease(api: PlayApi, lease: JSONObject) {
    try { amnControlCall(api, lease, "end") } catch (error: PlayFailure) {
        // These statuses mean the session is already unusable on the server, so the local lease is
        // still removed .
        if (error.status !in setOf(401, 403, 404, 410)) throw error
    }
    api.store.edit { state ->
        val current = state.optJSONObject(AMN_CONTROL_LEASE)
        // End must not erase a fresh lease that another open attempt has now stored .
        if (current?.optString("id") == lease.getString("id") &&
            current.optString("token") == lease.getString("token")) state.remove(AMN_CONTROL_LEASE)
    }
}

/**
 * Returns null when no lease is stored or the stored one has another id .
 */
fun PlayApi.amnStoredControl(id: String): JSONObject? =
    this.store.read().optJSONObject(AMN_CONTROL_LEASE)?.takeIf { it.optString("id") == id }
