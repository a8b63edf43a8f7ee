/*
 * Runs a two-step Google sign-in or account-link flow whose progress lives in shared JSON state
 * under the key amnGooglePending, reached only through the read and edit callbacks. start sends a
 * SHA-256 challenge of a fresh random verifier, checks the returned URL and records a pending
 * entry. acceptReturn then attaches the callback's receipt, and finish exchanges receipt and
 * verifier, committing the result or handing errors to fail. Each entry is tied to a digest of the
 * session token and a deadline. Writes re-check the entry id inside edit because state can change
 * while a request is suspended.
 */
package com.belmeren.now.commercial

import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.regex.Pattern
import org.json.JSONObject

/**
 * The request callback takes a path, a JSON body and the link flag. Its results and errors decide
 * every state change below.
 */
class AmnGoogleLogin(
    origin: String,
    private val read: () -> JSONObject,
    private val edit: ((JSONObject) -> Unit) -> Unit,
    private val request: suspend (String, JSONObject, Boolean) -> JSONObject,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val apiOrigin = URI(origin)

    private val encoder = Base64.getUrlEncoder().withoutPadding()

    // A pending login only counts for the session that started it and until its deadline.
    private fun bound(state: JSONObject, pending: JSONObject): Boolean =
        digest(state.optString("token")) == pending.optString("session") &&
            now() < pending.optLong("deadline")

    /**
     * Hashes to URL-safe Base64 without padding, so 32 digest bytes become 43 characters, the
     * length the mobile query pattern in start expects.
     */
    private fun digest(value: String): String = encoder.encodeToString(
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.US_ASCII))
    )

    private fun pendingStatus(state: JSONObject): String? {
        val pending = state.optJSONObject("amnGooglePending") ?: return null
        if (!bound(state, pending)) return null
        // A bound entry reports retry when fail flagged it, otherwise waiting; null means no live
        // login.
        return if (pending.optBoolean("retry")) "retry" else "waiting"
    }

    fun status(): String? = pendingStatus(read())

    /**
     * Returns false only when amnGoogleReceipt rejects the callback. A receipt for another request
     * id is still accepted but changes nothing.
     */
    fun acceptReturn(callback: String): Boolean {
        val receipt = amnGoogleReceipt(callback) ?: return false
        val requestId = receipt.substringBefore('.')
        // This cheap pre-check avoids an edit, but the id is tested again inside edit because the
        // entry may be replaced between the read and the write.
        if (read().optJSONObject("amnGooglePending")?.optString("id") != requestId) {
            return true
        }
        edit { state ->
            state.optJSONObject("amnGooglePending")
                ?.takeIf {
                    it.optString("id") == requestId && bound(state, it)
                }
                ?.put("receipt", receipt)
        }
        return true
    }

    fun cancel() {
        if (read().has("amnGooglePending")) {
            edit { state -> state.remove("amnGooglePending") }
        }
    }

    private fun finishChange(id: String, operation: (JSONObject, JSONObject) -> Unit) {
        edit { state ->
            state.optJSONObject("amnGooglePending")
                ?.takeIf { it.optString("id") == id }
                ?.let { operation(state, it) }
        }
    }

    /**
     * Clearing the flag lets the next finish call attempt the exchange again, since finish returns
     * early while retry is set.
     */
    fun retry() {
        edit { state -> state.optJSONObject("amnGooglePending")?.remove("retry") }
    }

    // Returns the login URL to open once it is confirmed to point at the API origin.
    suspend fun start(link: Boolean): String {
        val session = read().optString("token")
        // Linking needs an existing session token and plain login needs none, so a mismatch means
        // the account state changed underneath the caller.
        check((session.isNotEmpty()) == link) {
            "\u0648\u0636\u0639\u06cc\u062a \u062d\u0633\u0627\u0628 \u062a\u063a\u06cc\u06cc\u0631 \u06a9\u0631\u062f\u0647 \u0627\u0633\u062a . \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f ."
        }
        // 32 random bytes encode to a 43-character verifier. Only its digest leaves the device
        // here, and the verifier itself is sent later by finish.
        val verifierBytes = ByteArray(32)
        SecureRandom().nextBytes(verifierBytes)
        val verifier = encoder.encodeToString(verifierBytes)
        val response = request(
            "auth/google/mobile/start",
            JSONObject()
                .put("challenge", digest(verifier))
                .put("intent", if (link) "link" else "login"),
            link,
        )
        val requestId = response.optString("requestId")
        val url = runCatching { URI(response.getString("url")) }.getOrNull()
        val expires = response.optInt("expiresIn")
        // The URL must use the same scheme and authority as the origin, carry no user info or
        // fragment, and use the origin path plus /auth/google/start. Its entire query must be
        // exactly mobile= and 43 URL-safe characters. The request id must also match googleUuid,
        // and the lifetime must be 1 to 600 seconds.
        val trustedUrl = url != null &&
            url.scheme == apiOrigin.scheme &&
            url.rawAuthority == apiOrigin.rawAuthority &&
            url.rawUserInfo == null &&
            url.rawFragment == null &&
            url.rawPath ==
            "${apiOrigin.rawPath.trimEnd('/')}/auth/google/start" &&
            Pattern.compile("mobile=[A-Za-z0-9_-]{43}")
                .matcher(url.rawQuery ?: "")
                .matches() &&
            Pattern.compile(googleUuid).matcher(requestId).matches() &&
            expires in 1..600
        check(trustedUrl) { "\u067e\u0627\u0633\u062e \u0633\u0631\u0648\u06cc\u0633 \u0648\u0631\u0648\u062f \u0628\u0627 Google \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a ." }
        // The token is checked again because the suspending request above may have overlapped a
        // login or logout.
        edit { state ->
            check(state.optString("token") == session) {
                "\u0648\u0636\u0639\u06cc\u062a \u062d\u0633\u0627\u0628 \u062a\u063a\u06cc\u06cc\u0631 \u06a9\u0631\u062f\u0647 \u0627\u0633\u062a . \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f ."
            }
            // With expiresIn 600 the deadline is now plus 600000 ms. Storing only a digest of the
            // session is enough for bound to compare against later.
            val pending = JSONObject()
                .put("id", requestId)
                .put("verifier", verifier)
                .put("deadline", now() + expires * 1_000L)
                .put("session", digest(session))
                .put("link", link)
            state.put("amnGooglePending", pending)
        }
        // The url cannot be null here because trustedUrl, checked above, is false when it is null.
        return url!!.toASCIIString()
    }

    suspend fun finish(): String? {
        val state = read()
        val pending = state.optJSONObject("amnGooglePending") ?: return null
        val requestId = pending.optString("id")
        // An expired or unbound entry is removed by id and reported with a message instead of
        // being exchanged.
        if (!bound(state, pending)) {
            finishChange(requestId) { current, _ -> current.remove("amnGooglePending") }
            return "\u0645\u0647\u0644\u062a \u0648\u0631\u0648\u062f \u0628\u0627 Google \u0628\u0647 \u067e\u0627\u06cc\u0627\u0646 \u0631\u0633\u06cc\u062f . \u062f\u0648\u0628\u0627\u0631\u0647 \u0634\u0631\u0648\u0639 \u06a9\u0646\u06cc\u062f ."
        }
        val receipt = pending.optString("receipt")
        // Null means keep waiting, either because no receipt has arrived yet or because retry must
        // be called first.
        if (receipt.isEmpty() || pending.optBoolean("retry")) return null
        val link = pending.getBoolean("link")
        val response = try {
            request(
                "auth/google/mobile/exchange",
                JSONObject()
                    .put("requestId", receipt)
                    .put("verifier", pending.getString("verifier")),
                link,
            )
        } catch (error: IOException) {
            return fail(error, requestId)
        }
        return try {
            // A pending reply leaves the entry untouched so a later finish call can poll again.
            if (response.optBoolean("pending")) return null
            val token = response.opt("token") as? String
            // This reads as (link and not linked) or (login and blank token); either case counts
            // as an invalid reply.
            if (link && !response.optBoolean("linked") || !link && token.isNullOrBlank()) {
                throw PlayFailure(
                    502,
                    "GOOGLE_INVALID",
                    "\u067e\u0627\u0633\u062e \u0633\u0631\u0648\u06cc\u0633 \u0648\u0631\u0648\u062f \u0628\u0627 Google \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a .",
                )
            }
            var committed = false
            // The commit happens only if the entry is still bound and holds the same receipt that
            // was exchanged, so a newer login started meanwhile is left alone.
            finishChange(requestId) { state, current ->
                if (bound(state, current) &&
                    current.optString("receipt") == receipt
                ) {
                    if (link) {
                        state.remove("amnGooglePending")
                    } else {
                        // The token is non-null here because the login branch already rejected a
                        // null or blank token.
                        state.amnStoreLogin(checkNotNull(token))
                    }
                    committed = true
                }
            }
            "\u062d\u0633\u0627\u0628 Google \u0645\u062a\u0635\u0644 \u0634\u062f ."
                .takeIf { link && committed }
        } catch (error: IOException) {
            fail(error, requestId)
        }
    }

    // Client errors and stop codes end the pending login; anything else marks it for retry.
    private fun fail(error: IOException, requestId: String): String {
        val failure = error as? PlayFailure
        // For example, 404 is terminal while 429 and 500 are retried. The codes MAINTENANCE_MODE
        // and GOOGLE_NOT_CONFIGURED end the entry whatever the status, and errors other than
        // PlayFailure are always retried.
        val terminal = failure != null &&
            (failure.status in 400..499 && failure.status != 429 ||
                failure.code in setOf("MAINTENANCE_MODE", "GOOGLE_NOT_CONFIGURED"))
        if (!terminal) {
            finishChange(requestId) { _, current -> current.put("retry", true) }
            return "\u0627\u062a\u0635\u0627\u0644 \u0628\u0631\u0627\u06cc \u062a\u06a9\u0645\u06cc\u0644 \u0648\u0631\u0648\u062f \u0628\u0627 Google \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u0634\u062f . \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f ."
        }
        finishChange(requestId) { state, _ -> state.remove("amnGooglePending") }
        // Known Google codes map to fixed messages. Other terminal failures fall back to the
        // error's own message.
        return when (failure?.code) {
            "GOOGLE_EXPIRED" -> "\u0645\u0647\u0644\u062a \u0648\u0631\u0648\u062f \u0628\u0627 Google \u0628\u0647 \u067e\u0627\u06cc\u0627\u0646 \u0631\u0633\u06cc\u062f . \u062f\u0648\u0628\u0627\u0631\u0647 \u0634\u0631\u0648\u0639 \u06a9\u0646\u06cc\u062f ."

            "GOOGLE_CANCELLED" -> "\u0648\u0631\u0648\u062f \u0628\u0627 Google \u0644\u063a\u0648 \u0634\u062f ."

            "GOOGLE_FAILED" -> "\u0648\u0631\u0648\u062f \u0628\u0627 Google \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f . \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f ."

            else -> failure?.message
                ?: "\u0648\u0631\u0648\u062f \u0628\u0627 Google \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f . \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f ."
        }
    }
}

/** A request id as the Google sign-in service writes it: a lowercase UUID. */
internal const val googleUuid = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"

/**
 * The receipt of a Google sign-in return link, rentcloudnow://play/google?receipt=<requestId>.<43
 * URL-safe characters>; any other link gives null.
 */
internal fun amnGoogleReceipt(callback: String): String? {
    val uri = runCatching { URI(callback) }.getOrNull() ?: return null
    if (uri.scheme != "rentcloudnow" || uri.rawAuthority != "play" || uri.rawPath != "/google" || uri.rawFragment != null) return null
    return Regex("receipt=($googleUuid\\.[A-Za-z0-9_-]{43})").matchEntire(uri.rawQuery ?: "")?.groupValues?.get(1)
}
