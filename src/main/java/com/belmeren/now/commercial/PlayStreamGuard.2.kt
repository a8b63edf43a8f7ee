/*
 * Decides whether a game stream must stop and which message to show: readStreamRevocation loads
 * state, passes any session to streamEndReason, and maps a thrown PlayFailure through endsStream.
 */
package com.belmeren.now.commercial

import java.util.concurrent.CancellationException

import org.json.JSONObject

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
