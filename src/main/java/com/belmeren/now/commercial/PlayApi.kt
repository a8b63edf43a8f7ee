/*
 * Wraps a JSON HTTP API for accounts, sessions and uploads, all sent through one private request
 * routine. That routine builds the connection, adds route-specific headers, reads a size-capped
 * reply and stamps timing fields onto the result. Tokens, the device id, the current lease and any
 * stopped rental live in the shared PlayStore, which the lease helpers edit in place. Lease
 * commands and rental-stop flushes each run under a companion-level Mutex, so they are serialized
 * across all instances. rememberRentalStop stores a stop, and flushRentalStop later sends it and
 * clears it once it succeeds or is rejected for good.
 */
package com.belmeren.now.commercial

import android.content.Context
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PlayApi(context: Context) {
  private val application = context.applicationContext
  val store = PlayStore(application)
  /**
   * Trailing slashes are stripped so that "$origin/$path" joins with exactly one slash. The system
   * property com.belmeren.now.play.origin points runs and tests at another server.
   */
  val origin = System.getProperty("com.belmeren.now.play.origin", "https://play-api.example/api/v1").trimEnd('/')

  /**
   * Always authenticated, with no lease and no direct transport; a non-null expectedAuth makes the
   * call fail with 401 once the stored token has changed.
   */
  suspend fun accountRequest(
    path: String,
    expectedAuth: String?,
    body: JSONObject? = null,
    method: String = if (body == null) "GET" else "POST",
  ) = amnRequest(path, body, true, null, false, method, null, expectedAuth)

  /**
   * Sets headers and timeouts but no request method and sends nothing, so the caller drives the
   * exchange; a missing or blank stored token throws a 401 PlayFailure first.
   */
  internal fun amnAuthenticatedConnection(path: String): HttpURLConnection {
    val token = store.read().optString("token").takeIf { it.isNotBlank() }
      ?: throw PlayFailure(401, "login", "برای ادامه وارد حساب شوید .")
    return (URL("$origin/$path").openConnection() as HttpURLConnection).apply {
      connectTimeout = 10_000
      readTimeout = 60_000
      instanceFollowRedirects = false
      useCaches = false
      setRequestProperty("Authorization", "Bearer $token")
      setRequestProperty("X-Device-Id", store.device())
    }
  }

  /**
   * Authenticated POST whose body is written by the callback; amnRequest raises the read timeout
   * to 60 s before invoking it.
   */
  internal suspend fun amnUpload(path: String, writeUpload: (HttpURLConnection) -> Unit): JSONObject =
    amnRequest(path, null, true, null, false, "POST", writeUpload)

  private suspend fun amnRequest(
    path: String,
    body: JSONObject?,
    auth: Boolean,
    lease: JSONObject?,
    directTransport: Boolean,
    method: String,
    writeUpload: ((HttpURLConnection) -> Unit)?,
    expectedAuth: String? = null,
  ) = withContext(Dispatchers.IO) {
    // With auth false the token is null, so no Authorization header is sent and expectedAuth can
    // only match if it is also null.
    val token = if (auth) store.read().optString("token").takeIf(String::isNotBlank)
      ?: throw PlayFailure(401, "login", "برای ادامه وارد حساب شوید .")
    else null
    // The request is refused when the stored bearer is not the one the caller expects.
    if (expectedAuth != null && token != expectedAuth) throw PlayFailure(401, "login", "برای ادامه وارد حساب شوید .")
    val connection = (URL("$origin/$path").openConnection() as HttpURLConnection).apply {
      connectTimeout = 10_000
      // The login request gets a longer time to answer than other calls.
      readTimeout = if (method == "POST" && path == "auth/request") 55_000 else 15_000
      requestMethod = method; instanceFollowRedirects = false; useCaches = false
      setRequestProperty("Accept", "application/json")
      // Only these routes carry a locale. A signed-in call uses the language only
      // when the stored account still belongs to the token being sent.
      if (path.startsWith("app/policy?") || path == "auth/request" || path == "wallet/orders" || (path.startsWith("wallet/orders/") && path.endsWith("/receipt"))) {
        // The store is read again and its token compared with the one being sent; a missing, zero
        // or negative support user id leaves localeScope null.
        val localeScope = token?.let { store.read() }
          ?.takeIf { it.optString("token") == token }
          ?.optLong("amnSupportUserId")
          ?.takeIf { it > 0 }
        // An unsigned call asks for the language with a null scope, while a signed call whose
        // scope is null sends no locale header at all.
        if (token == null || localeScope != null) {
          amnSelectedLanguage(application, localeScope)?.let { setRequestProperty("X-Rent-Locale", it) }
        }
      }
      // Direct transport is marked by header; the device id is sent only on the
      // listed routes and on lease calls.
      if (directTransport) setRequestProperty("X-Stream-Transport", DIRECT_TRANSPORT)
      if (token != null) setRequestProperty("Authorization", "Bearer $token")
      if (auth && (path == "support/devices" || path == "rentals/reminder-devices" || path == "auth/logout")) setRequestProperty("X-Device-Id", store.device())
      if (lease != null) {
        setRequestProperty("X-Device-Id", store.device())
        setRequestProperty("X-Lease-Token", lease.getString("token"))
      }
    }
    // Taken before the body is written, so _sentElapsedMs covers upload time as well.
    val started = SystemClock.elapsedRealtime()
    try {
    if (writeUpload != null) {
      connection.readTimeout = 60_000
      writeUpload(connection)
    } else if (body != null) {
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
      connection.doOutput = true
      val payload = body.toString().toByteArray()
      // Only registration streams with a fixed length equal to the payload size.
      if (path == "auth/register") connection.setFixedLengthStreamingMode(payload.size)
      connection.outputStream.use { it.write(payload) }
    }
    // Reading responseCode performs the exchange; errorStream may be null, and then data is null
    // and the body parses as empty.
    val status = connection.responseCode
    val data = (if (status in 200..299) connection.inputStream else connection.errorStream)?.use {
      val output = ByteArrayOutputStream()
      val chunk = ByteArray(8192)
      while (true) {
        val read = it.read(chunk)
        if (read < 0) break
        // Checked before each chunk is copied, so a reply of exactly 2,097,152 bytes passes and
        // one byte more throws IOException rather than PlayFailure.
        if (output.size() + read > 2_097_152) throw IOException("پاسخ سرور بیش از حد بزرگ است .")
        output.write(chunk, 0, read)
      }
      output.toByteArray()
    }
    // An empty or non-JSON body becomes an empty object, so a failure still reports its status
    // with the fallback message.
    val json = try { JSONObject(String(data ?: ByteArray(0))) } catch (e: Exception) { JSONObject() }
    if (status !in 200..299) throw PlayFailure(status, json.optString("error"), json.optString("message").ifBlank { "ارتباط با سرور انجام نشد ." })
    // A literal "null" string counts as absent.
    val serverNow = json.optString("serverNow").takeIf { it.isNotBlank() && it != "null" }
    // The server time comes from serverNow, else from the Date header plus 1,000 ms (a header of
    // 42,000 gives 43,000), else from the device clock.
    val receivedServerMs = serverNow?.let(Instant::parse)?.toEpochMilli()
      ?: connection.date.takeIf { it > 0 }?.plus(1_000) ?: System.currentTimeMillis()
    // put returns the same object, so this stamped reply is the routine's result.
    json.put("_sentElapsedMs", started).put("_receivedServerMs", receivedServerMs).put("_receivedElapsedMs", SystemClock.elapsedRealtime())
    } finally { connection.disconnect() }
  }

  suspend fun finishLease(lease: JSONObject, direct: Boolean = false) {
    // Rental leases stay in the store after the end call.
    sessionCall(lease, "end", direct = direct)
    // Only non-rental leases are removed from the store here.
    if (lease.optString("mode") != "rental") removeLease(lease.getString("id"))
  }

  // Sends the stored rental stop, if any, one flush at a time.
  suspend fun flushRentalStop() {
    stopReceipts.withLock {
      // This return leaves the whole function, and withLock releases the mutex.
      val lease = store.read().optJSONObject("stoppedRental") ?: return
      try { finishLease(lease, direct = true) } catch (e: PlayFailure) {
        // 403, 404 and 410 mean the stop can no longer be delivered, so the stored
        // stop is dropped; any other failure keeps it for a later retry.
        if (e.status !in listOf(HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_NOT_FOUND, HttpURLConnection.HTTP_GONE)) throw e
      }
      // Removes the stored stop only if it is still the one that was just sent.
      store.edit {
        val vaulted = it.optJSONObject("stoppedRental")
        // Matching both id and token keeps a newer stop that was stored during the send.
        if (vaulted != null && vaulted.optString("id") == lease.getString("id") &&
          vaulted.optString("token") == lease.getString("token")
        ) it.remove("stoppedRental")
      }
    }
  }

  // Stores the current lease as the rental stop when it belongs to this transport.
  fun rememberRentalStop(transport: PlayTransport) {
    // Without a lease, or when the transport does not own it, the store is left unchanged;
    // otherwise any earlier stop is overwritten.
    store.edit {
      val active = it.optJSONObject("lease")
        ?.takeIf(transport::ownsCredential)
        ?: return@edit
      it.put("stoppedRental", active)
    }
  }

  fun removeLease(id: String) {
    // A stale id leaves a newer lease in place.
    store.edit { if (it.optJSONObject("lease")?.optString("id") == id) it.remove("lease") }
  }

  /**
   * directTransport defaults to true for rental leases and for rentals/start.
   */
  suspend fun request(path: String, body: JSONObject? = null, auth: Boolean = true, lease: JSONObject? = null, directTransport: Boolean = lease?.optString("mode") == "rental" || path == "rentals/start", method: String = if (body == null) "GET" else "POST") =
    amnRequest(path, body, auth, lease, directTransport, method, null)

  suspend fun sessionCall(lease: JSONObject, action: String, body: JSONObject? = JSONObject(), direct: Boolean = true): JSONObject {
    val id = lease.getString("id")
    // Limits the id to 1 to 128 letters, digits, underscores or hyphens, so it cannot add path
    // segments; a bad id throws IllegalArgumentException before any lock or network use.
    require(Pattern.compile("[A-Za-z0-9_-]{1,128}").matcher(id).matches())
    // The mutex is held for the whole network call, so one slow command delays every other lease
    // command.
    return leaseCommands.withLock { request("sessions/$id/$action", body, lease = lease, directTransport = direct && lease.optString("mode") == "rental") }
  }

  /**
   * Returns null when no lease is stored or its id differs.
   */
  fun storedLease(id: String) = store.read().optJSONObject("lease")?.takeIf { it.optString("id") == id }

  companion object {
    // Serializes lease commands across all instances.
    private val leaseCommands = Mutex()

    // Serializes flushes of the stored rental stop.
    private val stopReceipts = Mutex()
  }
}
