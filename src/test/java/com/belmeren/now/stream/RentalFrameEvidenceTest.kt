package com.belmeren.now.stream

import com.belmeren.now.commercial.RentalFrameEvidence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RentalFrameEvidenceTest {
    @Test
    fun judgesMediaFromFrameGrowthOverTheLastWindow() {
        val evidence = RentalFrameEvidence(1_000)
        // No verdict until a whole window has passed since the start.
        assertNull(evidence.sample(0, 1_000))
        assertNull(evidence.sample(30, 2_999))
        assertEquals(true, evidence.sample(60, 3_000))
        // Frames stopped at 3,000: still growth against the baseline of 1,000, none a window later.
        assertEquals(true, evidence.sample(60, 4_000))
        assertEquals(false, evidence.sample(60, 5_000))
        assertEquals(true, evidence.sample(61, 5_250))
    }
}
