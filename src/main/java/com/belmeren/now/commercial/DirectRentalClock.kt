/*
 * Tracks a rental's end in server time together with a matching deadline on the local elapsed
 * clock. Each reply carries a _sentElapsedMs stamp. confirmExtension accepts only a strictly later
 * end, from a reply sent before the current deadline. update follows any projection that is no
 * older than the latest one seen.
 */
package com.belmeren.now.commercial

import java.time.Instant

import org.json.JSONObject

/**
 * Server rental deadline paired with a local elapsed-time deadline derived
 * from the `_sentElapsedMs` stamp of the reply that carried it.
 */
class DirectRentalClock(grant: JSONObject) {
    private var latestSent = grant.getLong("_sentElapsedMs")
    var serverEnd = Instant.parse(grant.getString("rentalEndsAt")).toEpochMilli()
        private set
    var elapsedEnd = deadline(serverEnd, grant)
        private set

    /**
     * Adds the remaining server time, floored at zero, to the send stamp. For example, an end of
     * 10:30, a serverNow of 10:00 and a stamp of 5,000 ms give 1,805,000.
     */
    private fun deadline(serverEnd: Long, reference: JSONObject): Long =
        (serverEnd - Instant.parse(reference.getString("serverNow")).toEpochMilli()).coerceAtLeast(0) +
            reference.getLong("_sentElapsedMs")

    fun confirmExtension(endsAt: String, reply: JSONObject, nowElapsed: Long): Boolean {
        val extendedEnd = Instant.parse(endsAt).toEpochMilli()
        val sentElapsed = reply.getLong("_sentElapsedMs")
        if (sentElapsed < latestSent || sentElapsed >= elapsedEnd || extendedEnd <= serverEnd) return false
        val extendedDeadline = deadline(extendedEnd, reply)
        // An extension that would already have lapsed locally is rejected, and no state changes.
        if (extendedDeadline <= nowElapsed) return false
        serverEnd = extendedEnd
        latestSent = sentElapsed
        elapsedEnd = extendedDeadline
        return true
    }

    /**
     * Apply a server projection sent no earlier than the latest one seen,
     * while the local deadline has not yet passed.
     */
    fun update(endsAt: String, reply: JSONObject, nowElapsed: Long) {
        val projectedEnd = Instant.parse(endsAt).toEpochMilli()
        val sentElapsed = reply.getLong("_sentElapsedMs")
        if (nowElapsed >= elapsedEnd || sentElapsed < latestSent) return
        latestSent = sentElapsed
        // The stamp advances even when the end is unchanged.
        if (projectedEnd == serverEnd) return
        val authoritativeDeadline = deadline(projectedEnd, reply)
        // A shortened end can only pull the local deadline in; a longer one replaces it.
        elapsedEnd = if (projectedEnd < serverEnd) minOf(elapsedEnd, authoritativeDeadline)
            else authoritativeDeadline
        serverEnd = projectedEnd
    }
}
