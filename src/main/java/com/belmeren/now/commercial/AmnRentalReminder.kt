/*
 * Carries one rental grace-period reminder between the scheduler and the job. writeTo packs its
 * fields into Intent extras as strings, and read rebuilds them, rejecting any malformed field.
 * remaining checks a fetched session JSON against the reminder. tag and currentTag build the same
 * key, one from a reminder and one from live session JSON, so the two can be compared.
 */
package com.belmeren.now.commercial

import android.content.Intent
import java.time.Instant
import org.json.JSONObject

data class AmnRentalReminder(
    val recipient: String,
    val sessionId: String,
    val generation: Long,
    val awaySince: Long,
    val endsAt: Long,
) {
    /**
     * Example: recipient 42 with awaySince 1000 gives rental/42/<sessionId>/1000, the same shape
     * currentTag builds from session JSON.
     */
    val tag: String get() = "rental/$recipient/$sessionId/$awaySince"
    fun writeTo(intent: Intent): Intent = intent
        .putExtra("type", "rental_reminder")
        .putExtra("recipientUserId", recipient)
        .putExtra("sessionId", sessionId)
        .putExtra("generation", generation.toString())
        .putExtra("awaySince", Instant.ofEpochMilli(awaySince).toString())
        .putExtra("endsAt", Instant.ofEpochMilli(endsAt).toString())

    // Time left until the grace period ends, or null when the session no longer matches this reminder.
    fun remaining(json: JSONObject?, now: Long): Long? {
        // Any mismatch in id, user, mode, state, generation or awaySince rejects the reminder. It
        // is also rejected before five minutes have passed since awaySince: with awaySince
        // 1_000_000 and now 1_200_000 it fails, since 1_200_000 < 1_300_000. It is rejected as
        // well once endsAt is reached.
        if (json == null || json.optString("id") != sessionId ||
            json.optString("userId") != recipient || json.optString("mode") != "rental" ||
            json.optString("state") != "grace" ||
            json.optLong("generation", -1) != generation ||
            amnReminderTime(json.optString("awaySince")) != awaySince ||
            now < awaySince + 300_000 || endsAt <= now) return null
        val latestEnd = amnReminderTime(json.optString("rentalEndsAt")) ?: return null
        // The earlier of the server end and the reminder end wins: latestEnd 5000, endsAt 4000 and
        // now 3000 give 1000, while a zero or negative result becomes null.
        return (minOf(latestEnd, endsAt) - now).takeIf { it > 0 }
    }

    companion object {
        private val uuid = Regex("[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}")

        fun currentTag(json: JSONObject?): String? {
            if (json?.optString("mode") != "rental" || json.optString("state") != "grace") return null
            val awaySince = amnReminderTime(json.optString("awaySince")) ?: return null
            return "rental/${json.optString("userId")}/${json.optString("id")}/$awaySince"
        }
        fun read(value: (String) -> String?): AmnRentalReminder? {
            if (value("type") != "rental_reminder") return null
            val session = value("sessionId")?.takeIf { it.matches(uuid) } ?: return null
            // The recipient must be a positive id in its canonical decimal form.
            val recipient = value("recipientUserId")?.takeIf { it.toLongOrNull()?.takeIf { n -> n > 0 }?.toString() == it } ?: return null
            val generation = value("generation")?.toLongOrNull()?.takeIf { it > 0 } ?: return null
            val awaySince = amnReminderTime(value("awaySince")) ?: return null
            val endsAt = amnReminderTime(value("endsAt")) ?: return null
            // awaySince must be non-negative and endsAt strictly after it.
            if (awaySince < 0 || endsAt <= awaySince) return null
            return AmnRentalReminder(recipient, session, generation, awaySince, endsAt)
        }
    }
}

/** An ISO-8601 instant in epoch milliseconds, or null when the text is missing or not one. */
internal fun amnReminderTime(text: String?): Long? =
    text?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
