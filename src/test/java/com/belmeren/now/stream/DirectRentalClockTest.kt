package com.belmeren.now.stream

import com.belmeren.now.commercial.DirectRentalClock
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DirectRentalClockTest {
    private fun reply(serverNow: String, sent: Long) =
        JSONObject().put("serverNow", "2026-01-01T$serverNow:00Z").put("_sentElapsedMs", sent)

    private fun at(time: String) = Instant.parse("2026-01-01T$time:00Z").toEpochMilli()

    // Ends 10:30, server time 10:00 at elapsed 5,000: the local deadline is 1,805,000.
    private fun clock() = DirectRentalClock(reply("10:00", 5_000).put("rentalEndsAt", "2026-01-01T10:30:00Z"))

    @Test
    fun confirmExtensionTakesOnlyALaterEndFromAReplySentInTime() {
        val clock = clock()
        assertEquals(1_805_000, clock.elapsedEnd)
        assertFalse(clock.confirmExtension("2026-01-01T11:30:00Z", reply("10:10", 4_000), 10_000))
        assertFalse(clock.confirmExtension("2026-01-01T11:30:00Z", reply("10:30", 1_805_000), 10_000))
        assertFalse(clock.confirmExtension("2026-01-01T10:30:00Z", reply("10:10", 600_000), 700_000))
        // Already lapsed on the local clock: refused, nothing changes.
        assertFalse(clock.confirmExtension("2026-01-01T11:00:00Z", reply("11:30", 6_000), 10_000))
        assertEquals(1_805_000, clock.elapsedEnd)

        assertTrue(clock.confirmExtension("2026-01-01T11:30:00Z", reply("10:10", 600_000), 700_000))
        assertEquals(at("11:30"), clock.serverEnd)
        assertEquals(5_400_000, clock.elapsedEnd)
    }

    @Test
    fun updateFollowsNewerProjectionsAndAShorterEndOnlyPullsIn() {
        val clock = clock()
        clock.update("2026-01-01T11:00:00Z", reply("10:00", 4_000), 10_000)
        assertEquals(1_805_000, clock.elapsedEnd)
        // A shorter end whose own deadline would come later keeps the earlier local deadline.
        clock.update("2026-01-01T10:20:00Z", reply("10:00", 700_000), 710_000)
        assertEquals(at("10:20"), clock.serverEnd)
        assertEquals(1_805_000, clock.elapsedEnd)
        // The same end only advances the stamp, so an older projection is then ignored.
        clock.update("2026-01-01T10:20:00Z", reply("10:00", 800_000), 810_000)
        clock.update("2026-01-01T11:00:00Z", reply("10:00", 750_000), 820_000)
        assertEquals(1_805_000, clock.elapsedEnd)
        clock.update("2026-01-01T11:00:00Z", reply("10:00", 900_000), 910_000)
        assertEquals(4_500_000, clock.elapsedEnd)
        // Once the local deadline has passed nothing moves it.
        clock.update("2026-01-01T12:00:00Z", reply("10:00", 4_600_000), 4_600_000)
        assertEquals(at("11:00"), clock.serverEnd)
    }
}
