/*
 * These tests check the reopen window against injected wall and elapsed clocks. The remaining time
 * follows the larger of the two deltas since the route was recorded, and an elapsed clock that
 * goes back ends the window.
 */
package com.belmeren.now.stream

import com.belmeren.now.session.StreamReopenWindow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StreamReopenWindowTest {
    @Test
    fun theLargerClockDeltaCountsAndAClockGoneBackReadsZero() {
        var wall = 1_000L
        var elapsed = 500L
        val window = StreamReopenWindow(RuntimeEnvironment.getApplication(), { wall }, { elapsed })
        window.record("127.0.0.1:9295")
        wall = 4_000
        elapsed = 7_500
        // Since the record, the wall clock moved 3,000 and the elapsed clock 7,000. The larger
        // delta, 7,000, counts, leaving 3,000.
        assertEquals(3_000, window.remainingMs("127.0.0.1:9295"))
        wall = 9_000
        // Now the wall delta of 8,000 beats the elapsed delta of 7,000, leaving 2,000.
        assertEquals(2_000, window.remainingMs("127.0.0.1:9295"))
        assertEquals(0, window.remainingMs("127.0.0.1:9305"))
        // After a reboot the elapsed clock restarts below the stamp: the window is over and swept out.
        elapsed = 100
        assertEquals(0, window.remainingMs("127.0.0.1:9295"))
        elapsed = 7_500
        // With the entry still present this would read 2,000 again, so zero shows the entry was
        // removed.
        assertEquals(0, window.remainingMs("127.0.0.1:9295"))
    }
}
