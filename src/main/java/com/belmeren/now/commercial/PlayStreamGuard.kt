/*
 * Keeps one playback stream alive only while its deadline holds. A main-thread timer calls
 * checkDeadline at transport.deadline, and every renewal path moves that deadline through arm.
 * Admin-control streams renew from a stored control lease in accessWatch. Other streams renew
 * through heartbeats that nativeState starts when the native side connects, and pulse sends each
 * one under the shared mutex. Extensions, heartbeats and stored-seconds reads never overlap.
 * Closing must start with beforeNativeClose, which makes every later callback a no-op.
 */
package com.belmeren.now.commercial

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class PlayStreamGuard(
    private val controller: PlayController,
    private val transport: PlayTransport,
    private var renderedFrames: () -> Long,
    private var holdPlayback: () -> Unit,
    private var resumePlayback: () -> Unit,
    private var onDenied: (String) -> Unit,
) {
    val api: PlayApi = controller.api
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Main.immediate keeps
     * every state flag on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Shared by pulse, extend, finishLease and storedSeconds, so a lease sequence number is never
     * used by two calls at once.
     */
    private val serialized = Mutex()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Fires at the armed deadline; the Boolean result is dropped because checkDeadline reports the
     * outcome itself through onDenied or holdPlayback.
     */
    private val revoke = Runnable { checkDeadline() }
    private var heartbeat: Job? = null
    /**
     * Set only by stopWatching and never cleared; once it is true, checkDeadline always returns
     * false and no path calls onDenied.
     */
    private var closing = false
    private var connected = false
    private var extending = false
    /**
     * True only after the deadline passed during an extension, so holdPlayback runs once and
     * resumePlayback runs once.
     */
    private var held = false

    private val accessWatch = scope.launch(Dispatchers.Main) {
        if (transport.isAdminControl) {
            // Re-read the stored control lease, renew only the stream it
            // owns, and stop display at its deadline.
            while (isActive && !closing && checkDeadline()) {
                // A missing lease, or one owned by another stream, ends playback at once.
                val lease = api.amnStoredControl(transport.id)
                    ?.takeIf(transport::ownsCredential) ?: run {
                    onDenied("\u0646\u0634\u0633\u062a \u0628\u0627\u0632\u06cc \u067e\u0627\u06cc\u0627\u0646 \u06cc\u0627\u0641\u062a .")
                    return@launch
                }
                try {
                    val heart = amnControlCall(api, lease, "heartbeat")
                    if (!closing && checkDeadline()) {
                        // Checked again because the heartbeat call suspends, and the stream may
                        // have closed or expired meanwhile.
                        arm(amnControlDeadline(lease, heart))
                    }
                } catch (cancellation: CancellationException) {
                    // Rethrown so that cancelling the scope still stops this loop instead of being
                    // treated as a failure.
                    throw cancellation
                } catch (failure: PlayFailure) {
                    // A PlayFailure that endsStream rejects keeps the old deadline and falls
                    // through to the next 5-second round.
                    if (endsStream(failure)) {
                        onDenied(failure.message ?: "\u0646\u0634\u0633\u062a \u0628\u0627\u0632\u06cc \u067e\u0627\u06cc\u0627\u0646 \u06cc\u0627\u0641\u062a .")
                        return@launch
                    }
                } catch (_: IOException) {
                    // Keep the unchanged deadline and retry while it is valid.
                } catch (_: Exception) {
                    // Any other failure ends the stream.
                    onDenied("\u0646\u0634\u0633\u062a \u0628\u0627\u0632\u06cc \u067e\u0627\u06cc\u0627\u0646 \u06cc\u0627\u0641\u062a .")
                    return@launch
                }
                delay(5_000)
            }
            return@launch
        }
        // Between heartbeats, consult the current session so that a takeover
        // by another stream revokes local playback.
        while (isActive && !closing) {
            // For example, a connected rental stream skips this check because pulse already
            // inspects its session, while a disconnected stream or a non-rental stream polls every
            // 8 seconds.
            if (!extending && (!connected || transport.rentalClock == null)) {
                readStreamRevocation(transport.id) { api.request("sessions/current") }?.let {
                    // Checked again after the request, because an extension or a close may have
                    // started while it was in flight.
                    if (!closing && !extending) {
                        onDenied(it)
                        return@launch
                    }
                }
            }
            delay(8_000)
        }
    }

    init {
        // An already-passed deadline posts the revoke with zero delay, so the check runs on the
        // next main-loop turn.
        arm(transport.deadline)
    }

    /**
     * Stores the new deadline and replaces any pending revoke. For example, a deadline 30,000 ms
     * ahead fires in 30 s, and one 2,000 ms past is clamped to 0 and fires at once.
     */
    private fun arm(deadline: Long) {
        transport.deadline = deadline
        handler.removeCallbacks(revoke)
        handler.postDelayed(revoke, (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0))
    }

    // Whether the stored lease still belongs to this stream.
    private fun ownsLease() =
        api.storedLease(transport.id)?.let(transport::ownsCredential) == true

    /**
     * Increments the stored lease's seq inside one store edit and sends it. A stored seq of 4 goes
     * out as 5, and a missing seq goes out as 1. No owned lease yields PlayFailure 401.
     */
    private suspend fun pulse(connected: Boolean, mediaActive: Boolean) = serialized.withLock {
        val lease = api.store.edit {
            it.optJSONObject("lease")?.let { value ->
                if (transport.ownsCredential(value)) value.put("seq", value.optLong("seq", 0) + 1)
            }
        }.optJSONObject("lease")?.takeIf(transport::ownsCredential)
            ?: throw PlayFailure(401, "lease", "\u0646\u0634\u0633\u062a \u0628\u0627\u0632\u06cc \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a .")
        val body = JSONObject()
            .put("sequence", lease.getLong("seq"))
            .put("connected", connected)
        // Only rental streams report media activity.
        if (transport.rentalClock != null) body.put("mediaActive", mediaActive)
        val heart = api.sessionCall(lease, "heartbeat", body)
        // Stop instead of renewing when the session reports that this stream
        // no longer owns it.
        val session = heart.getJSONObject("session")
        // An end reason stops renewal, so no new deadline is armed and the existing timer stays in
        // place.
        streamEndReason(transport.id, session)?.let { reason ->
            if (!closing) onDenied(reason)
            return@withLock
        }
        // A non-rental stream takes its deadline from the session and heartbeat. A rental stream
        // derives it from rentalEndsAt through its clock.
        when (transport.rentalClock) {
            null -> if (!closing) arm(PlayTransport.deadline(session, heart))
            else -> if (!closing) {
                val endsAt = session.getString("rentalEndsAt")
                refreshRentalDeadline(endsAt, heart)
            }
        }
    }

    private fun refreshRentalDeadline(endsAt: String, response: JSONObject) {
        // Does nothing once the deadline has passed, because checkDeadline has then already denied
        // or held playback.
        if (!checkDeadline()) return
        val clock = requireNotNull(transport.rentalClock)
        clock.update(endsAt, response, SystemClock.elapsedRealtime())
        arm(clock.elapsedEnd)
    }

    private fun stopWatching() {
        // Callbacks are replaced before the jobs are cancelled, so any late coroutine step or
        // timer reaches only no-ops.
        onDenied = {}
        holdPlayback = {}
        resumePlayback = {}
        renderedFrames = { 0 }
        closing = true
        heartbeat?.cancel()
        accessWatch.cancel()
        handler.removeCallbacks(revoke)
    }

    /**
     * Runs the close cleanup that fits the stream kind in the background. done runs before that
     * cleanup finishes.
     */
    fun afterNativeClose(end: Boolean, done: () -> Unit) {
        beforeNativeClose()
        scope.launch {
            try {
                if (transport.isAdminControl) {
                    transport.close()
                    amnFinishControl(api, transport.id)
                } else if (transport.rentalClock != null) {
                    // Persist the rental stop, then reconcile it with the server.
                    api.rememberRentalStop(transport)
                    api.flushRentalStop()
                } else if (!end) {
                    // closing is already true here, so this disconnect heartbeat can neither
                    // re-arm the deadline nor deny.
                    if (connected) pulse(false, false)
                } else {
                    // Marks the stored lease as ending only when its id matches this stream, then
                    // finishes it under the mutex.
                    val released = api.store.edit { root ->
                        root.optJSONObject("lease")?.takeIf {
                            it.optString("id") == transport.id
                        }?.put("ending", true)
                    }.optJSONObject("lease")
                        ?.takeIf { it.optString("id") == transport.id }
                    if (released != null) serialized.withLock {
                        api.finishLease(released)
                    }
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                // Failures during close are ignored.
            } finally {
                // Runs on success, failure or cancellation, so the transport is closed and the
                // scope ends in every case.
                transport.close()
                scope.cancel()
            }
        }
        // Cleanup continues in the background; the caller proceeds at once.
        done()
    }

    fun beforeNativeClose() {
        transport.beginNativeClose()
        stopWatching()
    }

    /**
     * Returns true only while the guard is not closing and now is before the deadline. For
     * example, with deadline 10,000 and now 9,999 it returns true, and at 10,000 it holds or
     * denies.
     */
    fun checkDeadline(now: Long = SystemClock.elapsedRealtime()): Boolean {
        if (closing) return false
        if (now < transport.deadline) return true
        // An extension in flight turns expiry into a pause, which extend undoes if the new end is
        // confirmed.
        if (extending) {
            // The deadline passed while an extension is in progress: hold
            // playback instead of ending it.
            if (!held) {
                held = true
                holdPlayback()
            }
            return false
        }
        onDenied(
            if (transport.rentalClock != null) "\u0632\u0645\u0627\u0646 \u0627\u062c\u0627\u0631\u0647 \u0628\u0647 \u067e\u0627\u06cc\u0627\u0646 \u0631\u0633\u06cc\u062f ."
            else "\u0645\u0647\u0644\u062a \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631 \u067e\u0627\u06cc\u0627\u0646 \u06cc\u0627\u0641\u062a ."
        )
        return false
    }

    // Revoke this guard's handler, watcher, and playback callbacks and cancel
    // its coroutine scope before the activity is recreated.
    fun detachForRecreation() {
        // Unlike afterNativeClose, this path does no lease cleanup and leaves the transport open.
        stopWatching()
        scope.cancel()
    }

    suspend fun extend(hours: Int): Unit = serialized.withLock {
        val clock = transport.rentalClock
        // Requires a live deadline, a rental clock and an owned lease before any server call.
        if (!checkDeadline() || clock == null || !ownsLease()) {
            throw IllegalStateException("\u0627\u06cc\u0646 \u0627\u062c\u0627\u0631\u0647 \u062f\u06cc\u06af\u0631 \u0641\u0639\u0627\u0644 \u0646\u06cc\u0633\u062a .")
        }
        // While this flag is set, an expiring deadline holds playback instead of ending it.
        extending = true
        // The default message means the outcome is unknown. The finally block only denies with it
        // when the deadline has also passed.
        var message = "\u0646\u062a\u06cc\u062c\u0647 \u062a\u0645\u062f\u06cc\u062f \u0645\u0634\u062e\u0635 \u0646\u06cc\u0633\u062a . \u0632\u0645\u0627\u0646 \u0627\u062c\u0627\u0631\u0647 \u0631\u0627 \u062f\u0631 \u0645\u062f\u06cc\u0631\u06cc\u062a \u0627\u062c\u0627\u0631\u0647 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646\u06cc\u062f ."
        try {
            val response = controller.changeExtension("attach", JSONObject()
                .put("rentalId", transport.id).put("hours", hours))
            val rental = response.optJSONObject("rental")
            // finally sees closing and skips onDenied.
            if (closing) throw IllegalStateException("\u0646\u062a\u06cc\u062c\u0647 \u062a\u0645\u062f\u06cc\u062f \u0645\u0634\u062e\u0635 \u0646\u06cc\u0633\u062a . \u0632\u0645\u0627\u0646 \u0627\u062c\u0627\u0631\u0647 \u0631\u0627 \u062f\u0631 \u0645\u062f\u06cc\u0631\u06cc\u062a \u0627\u062c\u0627\u0631\u0647 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646\u06cc\u062f .")
            if (!ownsLease() || rental == null || rental.optString("id") != transport.id) {
                message = "\u0646\u0634\u0633\u062a \u0628\u0627\u0632\u06cc \u067e\u0627\u06cc\u0627\u0646 \u06cc\u0627\u0641\u062a ."
                throw IllegalStateException("\u0646\u0634\u0633\u062a \u0628\u0627\u0632\u06cc \u067e\u0627\u06cc\u0627\u0646 \u06cc\u0627\u0641\u062a .")
            }
            val applied = SystemClock.elapsedRealtime()
            // With extending still true, an already-passed deadline holds playback here before the
            // new end is applied. The result is deliberately ignored.
            checkDeadline(applied)
            val clockApplied = clock.confirmExtension(
                rental.getString("endsAt"), response, applied,
            )
            // An unconfirmed clock leaves the old deadline armed and throws with the uncertain
            // message.
            if (!clockApplied) throw IllegalStateException("\u0646\u062a\u06cc\u062c\u0647 \u062a\u0645\u062f\u06cc\u062f \u0645\u0634\u062e\u0635 \u0646\u06cc\u0633\u062a . \u0632\u0645\u0627\u0646 \u0627\u062c\u0627\u0631\u0647 \u0631\u0627 \u062f\u0631 \u0645\u062f\u06cc\u0631\u06cc\u062a \u0627\u062c\u0627\u0631\u0647 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646\u06cc\u062f .")
            arm(clock.elapsedEnd)
            if (held) {
                held = false
                resumePlayback()
            }
        } catch (failure: PlayFailure) {
            // A rental_ended code switches to the ended message, so finally denies even if the
            // deadline has not passed.
            if (failure.code == "rental_ended") message = "\u0632\u0645\u0627\u0646 \u0627\u062c\u0627\u0631\u0647 \u0628\u0647 \u067e\u0627\u06cc\u0627\u0646 \u0631\u0633\u06cc\u062f ."
            throw failure
        } finally {
            extending = false
            // Denies when the message names a definite end, or when the uncertain outcome
            // coincides with an expired deadline.
            if (!closing && (message != "\u0646\u062a\u06cc\u062c\u0647 \u062a\u0645\u062f\u06cc\u062f \u0645\u0634\u062e\u0635 \u0646\u06cc\u0633\u062a . \u0632\u0645\u0627\u0646 \u0627\u062c\u0627\u0631\u0647 \u0631\u0627 \u062f\u0631 \u0645\u062f\u06cc\u0631\u06cc\u062a \u0627\u062c\u0627\u0631\u0647 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646\u06cc\u062f ." ||
                    SystemClock.elapsedRealtime() >= transport.deadline)
            ) onDenied(message)
        }
    }

    fun nativeState(connected: Boolean) {
        if (transport.isAdminControl) return
        // Repeated reports of the same state are ignored, so the heartbeat is not restarted twice.
        if (closing || this.connected == connected) return
        this.connected = connected
        heartbeat?.cancel()
        // A held rental keeps its held state; no heartbeat is sent for it.
        if (held) return
        if (!connected) {
            // A disconnect sends one best-effort heartbeat reporting connected=false.
            scope.launch {
                try {
                    pulse(false, false)
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (_: Exception) {
                    // A failed disconnect heartbeat is ignored.
                }
            }
            return
        }
        heartbeat = scope.launch {
            // Rental streams report media activity from sampled frame evidence.
            val rentalEvidence = transport.rentalClock?.let {
                // Sampling starts from the connect time, and sample returns null until it can
                // judge media activity.
                RentalFrameEvidence(SystemClock.elapsedRealtime())
            }
            while (isActive && this@PlayStreamGuard.connected && !closing && checkDeadline()) {
                val mediaActive = if (rentalEvidence == null) {
                    false
                } else {
                    rentalEvidence.sample(
                        renderedFrames(), SystemClock.elapsedRealtime(),
                    )
                }
                if (mediaActive == null) {
                    // Without a verdict the loop polls again after 250 ms and sends no heartbeat.
                    delay(250)
                    continue
                }
                try {
                    pulse(true, mediaActive)
                    // Non-rental streams beat every 55 s, while rental streams sample and beat
                    // every 250 ms.
                    delay(if (rentalEvidence == null) 55_000 else 250)
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (failure: PlayFailure) {
                    if (endsStream(failure)) {
                        // Status 402 gets its own fixed message; other ending failures use the
                        // server message or the generic ended text.
                        if (!closing) onDenied(
                            if (failure.status == 402) "\u0627\u0639\u062a\u0628\u0627\u0631 \u0628\u0627\u0632\u06cc \u0628\u0647 \u067e\u0627\u06cc\u0627\u0646 \u0631\u0633\u06cc\u062f ."
                            else failure.message ?: "\u0646\u0634\u0633\u062a \u0628\u0627\u0632\u06cc \u067e\u0627\u06cc\u0627\u0646 \u06cc\u0627\u0641\u062a .",
                        )
                        return@launch
                    }
                    // Non-ending failures retry after 8 s, while the deadline timer keeps running.
                    delay(8_000)
                } catch (_: Exception) {
                    delay(8_000)
                }
            }
        }
    }

    // Serialized with heartbeats and extensions through the same mutex.
    suspend fun storedSeconds(): Double = serialized.withLock {
        // Throws if the rentals response lacks availableSeconds.
        api.request("rentals").getDouble("availableSeconds")
    }
}

/*
 * Decides whether a game stream must stop and which message to show: readStreamRevocation loads
 * state, passes any session to streamEndReason, and maps a thrown PlayFailure through endsStream.
 */
const val AMN_RENTAL_ENDED = "زمان اجاره به پایان رسید ."

const val AMN_CREDIT_ENDED = "اعتبار بازی به پایان رسید ."

const val AMN_SESSION_ENDED = "نشست بازی پایان یافت ."

const val AMN_EXTENSION_UNSURE =
    "نتیجه تمدید مشخص نیست . زمان اجاره را در مدیریت اجاره بررسی کنید ."

/**
 * Any listed status or a maintenance code ends the stream; for example, status 500 with another
 * code returns false.
 */
internal fun endsStream(failure: PlayFailure): Boolean = failure.status in setOf(401, 402, 403, 404, 409, 410) ||
    failure.code == "MAINTENANCE_MODE" ||
    failure.code == "maintenance"

// Returns the message to show when the stream has been revoked, or null when playback may continue.
suspend fun readStreamRevocation(
    streamId: String,
    load: suspend () -> JSONObject,
): String? {
    val failure = try {
        val state = load()
        if (state.has("session")) {
            return streamEndReason(streamId, state.optJSONObject("session"))
        }
        return null
    } catch (error: CancellationException) {
        // Cancellation is rethrown so coroutine cancellation propagates instead of reading as
        // "keep playing".
        throw error
    } catch (error: PlayFailure) {
        error
    } catch (_: Exception) {
        // Any other error lets playback continue.
        return null
    }
    // Status 402 uses the fixed credit message instead of the failure's own message.
    if (failure.status == 402) return AMN_CREDIT_ENDED
    if (endsStream(failure)) return failure.message
    return null
}

fun streamEndReason(id: String, session: JSONObject?): String? {
    // A null session, or one with another id, falls through to the generic ended message.
    if (session != null && session.optString("id") == id) {
        // For example, state "active" returns null.
        if (session.optString("state") !in setOf("closing", "ended")) return null
        when (session.optString("endReason")) {
            "offline" -> return "مدیر کنسول را آفلاین کرد ."
            "credit" -> return AMN_CREDIT_ENDED
            "rental_expired" -> return AMN_RENTAL_ENDED
            "admin" -> return "مدیر نشست بازی را پایان داد ."
            "maintenance" -> return "پخش برای تعمیرات سرویس متوقف شد ."
            "account_banned" -> return "حساب شما مسدود شده است . با پشتیبانی تماس بگیرید ."
        }
    }
    // Also reached by an unrecognized endReason.
    return AMN_SESSION_ENDED
}
