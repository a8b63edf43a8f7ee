/*
 * Limits how soon each route key can be reopened: record stamps both clocks into shared
 * preferences, and remainingMs reports how much of GRACE_MS is left for a key. Both public methods
 * hold one lock and sweep out entries that read zero, so storage keeps only live windows. The
 * private remaining helper alone parses and ages a stored pair.
 */
package com.belmeren.now.session

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock

/**
 * Per-route reopen window of [GRACE_MS], stored in shared preferences as "wall:elapsed" pairs.
 * Time passed is the LARGER of the wall-clock and elapsedRealtime deltas since the entry was recorded.
 * When remaining reads zero the entry is evicted to bound growth.
 */
class StreamReopenWindow(
    context: Context,
    private val wallMillis: () -> Long = System::currentTimeMillis,
    private val elapsedMillis: () -> Long = SystemClock::elapsedRealtime,
) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("stream_reopen_windows", Context.MODE_PRIVATE)

    /**
     * Records a fresh reopen for [routeKey] at the current instant (both clocks) and evicts any already-expired
     * windows. Repeated reopens of one route just overwrite that route's own entry.
     */
    fun record(routeKey: String) {
        // The lock lives in the companion, so every instance over the same preferences file
        // serialises together.
        synchronized(lock) {
            val wallNow = wallMillis()
            val elapsedNow = elapsedMillis()
            val editor = prefs.edit()
            for ((key, stored) in prefs.all) {
                if (remaining(stored, wallNow, elapsedNow) == 0L) editor.remove(key)
            }
            // commit writes synchronously, so a remainingMs call right after record sees the new
            // stamp.
            editor.putString(routeKey, "$wallNow:$elapsedNow").commit()
        }
    }

    /**
     * Returns ms remaining in [routeKey]'s window (0 = reopenable) and evicts expired entries to bound growth.
     */
    fun remainingMs(routeKey: String): Long = synchronized(lock) {
        val wallNow = wallMillis()
        val elapsedNow = elapsedMillis()
        val all = prefs.all
        // The sweep and the answer below both use this one snapshot, so they agree even while
        // apply is still writing.
        val expired = all.filter { remaining(it.value, wallNow, elapsedNow) == 0L }.keys
        if (expired.isNotEmpty()) {
            val editor = prefs.edit()
            expired.forEach(editor::remove)
            editor.apply()
        }
        // Example: stored "1000:500", now wall 4000 and elapsed 7500; deltas 3000 and 7000, the
        // larger wins, leaving 3000 ms.
        remaining(all[routeKey], wallNow, elapsedNow)
    }

    /**
     * Computes ms remaining for one stored "wallThen:elapsedThen" value at the given (wallNow, elapsedNow).
     * Takes the LARGER of the two clock deltas. A corrupt entry, or one stamped after now on either clock,
     * reads as 0, and a window that has run out clamps to 0.
     */
    private fun remaining(stored: Any?, wallNow: Long, elapsedNow: Long): Long {
        val (wallThen, elapsedThen) = (stored as? String)
            ?.split(':', limit = 2)
            ?.takeIf { it.size == 2 }
            ?.let { parts ->
                val wall = parts[0].toLongOrNull() ?: return@let null
                val elapsed = parts[1].toLongOrNull() ?: return@let null
                wall to elapsed
            }
            ?: return 0L
        // After a reboot elapsedRealtime restarts near zero, so elapsedThen exceeds elapsedNow and
        // the window reads 0.
        if (wallThen !in 0..wallNow || elapsedThen !in 0..elapsedNow) return 0L
        return (GRACE_MS - maxOf(wallNow - wallThen, elapsedNow - elapsedThen)).coerceAtLeast(0)
    }

    companion object {
        /** Reopen window length after (re)open. */
        const val GRACE_MS = 10_000L
        private val lock = Any()
    }
}
