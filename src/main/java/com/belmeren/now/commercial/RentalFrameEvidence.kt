/*
 * Judges whether a rental stream is really showing media from the session's rendered-frame count.
 * Each sample is kept while it may still be the baseline of the last WINDOW_MS; the verdict is
 * true when the count grew since that baseline. No verdict is given during the first WINDOW_MS
 * after startElapsed, since the window would not yet be full.
 */
package com.belmeren.now.commercial

class RentalFrameEvidence(private val startElapsed: Long) {
    /** (elapsed, frames) pairs, oldest first; the first one is the baseline. */
    private val samples = ArrayDeque<Pair<Long, Long>>()

    fun sample(frames: Long, nowElapsed: Long): Boolean? {
        samples.addLast(nowElapsed to frames)
        // The baseline is the newest sample taken at or before the window's start, so one stalled
        // window reads as no media even when frames came just before it.
        while (samples.size > 1 && samples[1].first <= nowElapsed - WINDOW_MS) samples.removeFirst()
        if (nowElapsed - startElapsed < WINDOW_MS) return null
        return frames > samples.first().second
    }

    companion object {
        const val WINDOW_MS = 2_000L
    }
}
