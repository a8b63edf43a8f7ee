/*
 * Checks the portal's pure rules. These are phone normalisation to a local mobile number or null,
 * digit conversion that leaves other characters alone, and the decision whether to refetch the
 * console config from the stored revision and the server's hash.
 */
package com.belmeren.now.portal

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PortalRulesTest {
    @Test
    fun phoneIsNormalisedOnlyToALocalMobileNumber() {
        // PortalActivityTest sends the 0098 form in Persian digits; these are the other forms and rejections.
        val phones = mapOf(
            "+98 912 345 6789" to "09123456789",
            "9891234567890" to null,
            "9123456789" to null,
            "08123456789" to null,
        )
        // The input is used as the assertion message, so a failure names the phone; null means the
        // number is rejected.
        phones.forEach { (phone, normalized) -> assertEquals(phone, normalized, normalizePortalPhone(phone)) }
        assertEquals("12a3-45 6", "۱۲a٣-۴٥ ۶".englishDigits())
    }

    @Test
    fun configIsRefetchedUnlessTheStoredRevisionHoldsOrIsUnknown() {
        val hash = "a".repeat(64)
        // Expected to refresh when nothing is stored, the stored revision has a v3 prefix, or its
        // hash differs. It should keep the stored config when the v4 hash matches or the server
        // gives no hash.
        assertEquals(true, PortalRepository.needsConfigRefresh(null, hash))
        assertEquals(true, PortalRepository.needsConfigRefresh("v3:$hash", hash))
        assertEquals(true, PortalRepository.needsConfigRefresh("v4:$hash", "b".repeat(64)))
        assertEquals(false, PortalRepository.needsConfigRefresh("v4:$hash", hash))
        assertEquals(false, PortalRepository.needsConfigRefresh("v4:$hash", null))
    }
}
