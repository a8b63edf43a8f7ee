/*
 * Checks the parsers for the server's update and language policies, and the update gate and offer
 * built on them. Every policy refusal here is a PlayFailure with status 502 and a code named after
 * the policy. Language resolution and the translation of native messages through a localized
 * context are checked with plain values.
 */
package com.belmeren.now.commercial

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayPolicyTest {
    /**
     * By default the update targets this package at version 43, one above the installed 42 passed
     * in the checks.
     */
    private fun update(packageName: String = "com.belmeren.now", version: Long = 43) =
        JSONObject().put("packageName", packageName).put("versionCode", version).put("required", true)

    private fun policy(update: Any? = JSONObject.NULL) =
        JSONObject().put("maintenance", JSONObject().put("enabled", false)).put("update", update)

    /**
     * Passes only if block throws a PlayFailure with status 502 and the given code.
     */
    private fun refused(code: String, block: () -> Unit) {
        val failure = assertThrows(PlayFailure::class.java) { block() }
        assertEquals(502, failure.status)
        assertEquals(code, failure.code)
    }

    @Test
    fun updatePolicyShapeAndInstalledApp() {
        // Refused shapes: maintenance missing entirely, enabled given as a string, the update key
        // absent rather than null, and update as a string.
        refused("INVALID_UPDATE_POLICY") { readAmnUpdatePolicy(JSONObject().put("update", JSONObject.NULL), "com.belmeren.now", 42) }
        refused("INVALID_UPDATE_POLICY") {
            readAmnUpdatePolicy(policy().put("maintenance", JSONObject().put("enabled", "false")), "com.belmeren.now", 42)
        }
        refused("INVALID_UPDATE_POLICY") { readAmnUpdatePolicy(policy().apply { remove("update") }, "com.belmeren.now", 42) }
        refused("INVALID_UPDATE_POLICY") { readAmnUpdatePolicy(policy("soon"), "com.belmeren.now", 42) }
        // required is checked only on an update that is kept.
        refused("INVALID_UPDATE_POLICY") { readAmnUpdatePolicy(policy(update().put("required", "yes")), "com.belmeren.now", 42) }
        // An update for another package is dropped to null before its malformed required is looked
        // at.
        assertTrue(readAmnUpdatePolicy(policy(update("other").put("required", "yes")), "com.belmeren.now", 42).isNull("update"))
        assertEquals(43, readAmnUpdatePolicy(policy(update()), "com.belmeren.now", 42).getJSONObject("update").getLong("versionCode"))
        // policyForInstalledApp drops an update whose version equals the installed one, 42 here.
        assertTrue(policyForInstalledApp(policy(update(version = 42)), "com.belmeren.now", 42).isNull("update"))
    }

    /** What PlayActivityTest's gate and update cases don't reach. */
    @Test
    fun updateGateAndOffer() {
        val gate = AmnUpdateGate()
        // An update without versionCode leaves the gate closed.
        assertThrows(Exception::class.java) { gate.observe(policy(update().apply { remove("versionCode") })) }
        assertFalse(gate.allows("support-list"))
        // With the same version and second value, the result follows the argument's boolean rather
        // than the receiver's, and a null argument gives false.
        assertFalse(AmnUpdateOffer(43, "ab", true).stillInstallable(AmnUpdateOffer(43, "ab", false)))
        assertTrue(AmnUpdateOffer(43, "ab", false).stillInstallable(AmnUpdateOffer(43, "ab", true)))
        assertFalse(AmnUpdateOffer(43, "ab", false).stillInstallable(null))
    }

    @Test
    fun languagePolicyAndResolution() {
        fun language(default: Any?, canChoose: Any?, locked: Any?) =
            JSONObject().put("defaultLocale", default).put("canChooseLanguage", canChoose).put("lockedLocale", locked)
        // Valid combinations: choice allowed with lockedLocale as JSON null, or choice refused
        // with a lock in place.
        assertEquals(AmnLanguagePolicy("en", null, true), language("en", true, JSONObject.NULL).amnLanguagePolicy())
        assertEquals(AmnLanguagePolicy("fa", "en", false), language("fa", false, "en").amnLanguagePolicy())
        // Refused: an unsupported locale, canChooseLanguage as a string, and lockedLocale absent,
        // since org.json's put with null removes the key. Also refused: a lock while choice is
        // allowed, and choice refused with no lock.
        refused("INVALID_LANGUAGE_POLICY") { language("de", true, JSONObject.NULL).amnLanguagePolicy() }
        refused("INVALID_LANGUAGE_POLICY") { language("fa", "true", JSONObject.NULL).amnLanguagePolicy() }
        refused("INVALID_LANGUAGE_POLICY") { language("fa", true, null).amnLanguagePolicy() }
        refused("INVALID_LANGUAGE_POLICY") { language("fa", true, "fa").amnLanguagePolicy() }
        refused("INVALID_LANGUAGE_POLICY") { language("en", false, JSONObject.NULL).amnLanguagePolicy() }
        // As tested, the first argument wins when set. Otherwise the second is used if supported,
        // then the third, and with none usable the result is fa.
        assertEquals("en", amnResolveLanguage(null, "en", "fa"))
        assertEquals("fa", amnResolveLanguage("fa", "en", "en"))
        assertEquals("en", amnResolveLanguage(null, "de", "en"))
        assertEquals("fa", amnResolveLanguage(null, "de", null))
    }

    @Test
    fun nativeTranslate() {
        val context = RuntimeEnvironment.getApplication()
        val english = amnLocalizedContext(context, "en")
        val persian = amnLocalizedContext(context, "fa")
        // The English context maps known Persian messages to English, trimming the leading space,
        // while unknown text comes back untouched, spaces included. The Persian context can
        // rewrite a known message into its resource's wording.
        assertEquals("Session not found .", amnNativeTranslate(english, " نشست یافت نشد ."))
        assertEquals("The confirmed time is not valid .", amnNativeTranslate(english, "زمان تأییدشده معتبر نیست ."))
        assertEquals(" unknown ", amnNativeTranslate(english, " unknown "))
        assertEquals("زمان تأیید شده معتبر نیست .", amnNativeTranslate(persian, "زمان تأییدشده معتبر نیست ."))
        assertEquals(" نشست یافت نشد .", amnNativeTranslate(persian, " نشست یافت نشد ."))
    }
}
