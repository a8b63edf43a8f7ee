/*
 * Signs a user in to a remote portal with a phone number and a one-time code, then turns the
 * portal's console configuration into locally provisioned hosts. It exposes those hosts as
 * labelled consoles, connection details and wake requests. Every network call goes through
 * request, which adds the stored bearer token, caps the response size and turns any failure into
 * PortalException. Console operations call authorize first, so a rejected session fails before
 * local data is used. connectInfo and wake only read routes that loadConsoles has already
 * provisioned.
 */
package com.belmeren.now.portal

import android.content.Context
import com.belmeren.now.common.Preferences
import com.belmeren.now.common.RegisteredHost
import com.belmeren.now.common.getDatabase
import com.belmeren.now.common.parsePortalSettings
import com.belmeren.now.lib.ConnectInfo
import com.belmeren.now.lib.DiscoveryService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

class PortalRepository(context: Context) {
  private val app = context.applicationContext
  private val session = PortalSessionStore(app)
  /**
   * A getter, so getDatabase is called again on every access instead of keeping one reference.
   */
  private val database get() = getDatabase(app)

  suspend fun requestCode(phone: String): OtpChallenge = withContext(Dispatchers.IO) {
    // A null result from normalizePortalPhone rejects the number before any network call is made.
    val normalized = normalizePortalPhone(phone) ?: throw PortalException("شماره موبایل را درست وارد کنید .")
    val data = request("request-code", JSONObject().put("phone", normalized))
    OtpChallenge(
      data.getString("challenge_id"),
      data.getInt("expires_in"),
      data.getInt("resend_after"),
    )
  }

  suspend fun verifyCode(phone: String, code: String, challengeId: String): Unit = withContext(Dispatchers.IO) {
    val normalized = normalizePortalPhone(phone) ?: throw PortalException("شماره موبایل را درست وارد کنید .")
    // englishDigits runs before the check, so a code typed in other digit forms can still match
    // exactly five ASCII digits.
    val cleanCode = code.englishDigits()
    if (!cleanCode.matches(Regex("[0-9]{5}"))) throw PortalException("کد پنج رقمی پیامک را وارد کنید .")
    val data = request(
      "verify-code",
      JSONObject()
        .put("phone", normalized)
        .put("challenge_id", challengeId)
        .put("code", cleanCode),
    )
    // The token saved here is what request later reads back from session for authenticated calls.
    session.save(data.getString("token"), data.getLong("expires_at"))
  }

  suspend fun authorizeSession() {
    // authorize is called only for its checks: it throws when no token is stored or the server
    // rejects it, and it clears the session on 401 or 403.
    withContext(Dispatchers.IO) { authorize() }
  }

  suspend fun loadConsoles(): List<PortalConsole> {
    return withContext(Dispatchers.IO) {
      // The mutex lives in the companion object, so concurrent calls through any repository
      // instance never provision at the same time.
      provisionMutex.withLock {
        // The session response may carry config_revision; configRevision returns null unless it is
        // exactly 64 lowercase hex characters.
        val revision = configRevision(authorize())
        val cached = database.portalProvisioningDao().marker()
        // The config is fetched again when the stored fingerprint is stale or the provisioned
        // consoles fail validation. For example, marker "v4:" plus hash H, a session revision of H
        // and valid consoles skip the fetch.
        if (needsConfigRefresh(cached?.fingerprint, revision) || managedConsoles().isEmpty()) {
          val data = request("config", authenticated = true)
          val configText = data.getJSONObject("config").toString()
          val parsed = try {
            parsePortalSettings(configText)
          } catch (_: Exception) {
            throw PortalException("اطلاعات کنسول معتبر نیست . با پشتیبانی تماس بگیرید .")
          }
          // When the config response has no valid revision, the fallback is the SHA-256 of the
          // serialized config as 64 lowercase hex characters, the same shape as a server revision.
          val legacyRevision = configRevision(data) ?: MessageDigest.getInstance("SHA-256")
            .digest(configText.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
          // Storing the prefix with the revision means a marker written under any other prefix
          // forces a refetch on the next load.
          database.portalProvisioningDao().provision(parsed, PROVISIONING_REVISION + legacyRevision)
        }
        val consoles = managedRoutes()
        if (consoles.isEmpty()) throw PortalException("آماده سازی کنسول کامل نشد . دوباره تلاش کنید .")
        // The number of distinct hosts picks the label. One route gets a fixed name. Three routes
        // all pointing at host 7 get route-numbered labels. Routes spread over several hosts get
        // console-numbered labels.
        val hosts = consoles.map { it.registered.id }.distinct()
        // Labels use Persian digits: each ASCII digit is shifted by 1728 code points.
        consoles.mapIndexed { index, route ->
          PortalConsole(
            route.manual.id,
            when {
              consoles.size == 1 -> "کنسول من"
              hosts.size == 1 -> "مسیر اتصال ${(index + 1).toString().map { it + 1728 }.joinToString("")}"
              else -> "کنسول ${(index + 1).toString().map { it + 1728 }.joinToString("")}"
            },
          )
        }
      }
    }
  }

  suspend fun connectInfo(consoleId: Long): ConnectInfo = withContext(Dispatchers.IO) {
    authorize()
    // The lookup uses the manual entry id, which is the same id that loadConsoles returned as the
    // console id.
    val route = managedRoutes().firstOrNull { it.manual.id == consoleId }
      ?: throw PortalException("اطلاعات کنسول در دسترس نیست . صفحه را دوباره باز کنید .")
    val host = route.registered
    ConnectInfo(
      ps5 = host.target.isPS5,
      hostAddr = route.manual.host,
      rpRegistKey = host.rpRegistKey,
      rpKey = host.rpKey,
      videoProfile = Preferences(app).videoProfile,
      externalPortBase = route.manual.externalPortBase,
    )
  }

  suspend fun wake(consoleId: Long) {
    withContext(Dispatchers.IO) {
      authorize()
      val route = managedRoutes().firstOrNull { it.manual.id == consoleId }
        ?: throw PortalException("اطلاعات کنسول در دسترس نیست .")
      val host = route.registered
      // The regist key holds the wake credential as a zero-terminated decimal string.
      val identifier = host.rpRegistKey
        .takeWhile { it != 0.toByte() }
        .toByteArray()
        .toString(Charsets.UTF_8)
        .toULongOrNull() ?: throw PortalException("اطلاعات بیدار کردن کنسول معتبر نیست .")
      // Only a return value of 0 counts as sent; any other value or any exception becomes false,
      // so callers only ever see one PortalException.
      val sent = try {
        DiscoveryService.wakeup(
          null,
          route.manual.host,
          identifier,
          host.target.isPS5,
          route.manual.externalPortBase,
          route.manual.externalWakePort,
        ) == 0
      } catch (_: Exception) {
        false
      }
      if (!sent) {
        throw PortalException("ارسال درخواست بیدار کردن انجام نشد . اتصال را بررسی کنید .")
      }
    }
  }

  fun clearSession() = session.clear()

  /**
   * This only checks that a token is stored; it does not confirm with the server that the token is
   * still valid.
   */
  fun hasSession(): Boolean = session.token() != null

  /**
   * Returns an empty list unless every marker id matches a registered host with 16-byte keys and
   * at least one manual entry with a non-blank host. A partial set is rejected as a whole, which
   * makes loadConsoles provision again.
   */
  private fun managedConsoles(): List<RegisteredHost> {
    val dao = database.portalProvisioningDao()
    val marker = dao.marker() ?: return emptyList()
    // Malformed entries are dropped, so "4,,x,9" yields {4, 9}.
    val ids = marker.consoleIds.split(',').mapNotNull { it.toLongOrNull() }.toSet()
    if (ids.isEmpty()) return emptyList()
    val registered = dao.registered()
      .filter { it.id in ids }
    val allManual = dao.manual()
    if (
      registered.size != ids.size ||
      registered.any {
        it.rpKey.size != 16 ||
          it.rpRegistKey.size != 16 ||
          allManual.none { manual -> manual.registeredHost == it.id && manual.host.isNotBlank() }
      }
    ) return emptyList()
    return registered
  }

  private fun managedRoutes(): List<PortalRoute> =
    portalRoutes(database.portalProvisioningDao().manual(), managedConsoles())

  private fun authorize(): JSONObject = request("session", authenticated = true)

  private fun request(
    action: String,
    body: JSONObject? = null,
    authenticated: Boolean = false,
  ): JSONObject {
    // An authenticated call without a token fails with requiresLogin before any connection is
    // opened.
    val token = if (authenticated) {
      session.token() ?: throw PortalException("برای ادامه دوباره وارد شوید .", requiresLogin = true)
    } else {
      null
    }
    val connection = (
      URL(System.getProperty("com.belmeren.now.portal.url", "https://portal.example/remote-play-api.php") + "?action=" + action)
        .openConnection() as HttpURLConnection
    )
    return try {
      connection.connectTimeout = 15_000
      connection.readTimeout = 35_000
      // Redirects are not followed, so a 3xx response falls through to the non-2xx handling below.
      connection.instanceFollowRedirects = false
      connection.setRequestProperty("Accept", "application/json")
      connection.setRequestProperty("Cache-Control", "no-store")
      if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
      // Only calls with a body become JSON POSTs; the others use the connection's default GET.
      if (body != null) {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
      }
      val code = connection.responseCode
      // On a non-2xx response the error stream is read so the server's message can be shown. A
      // null stream becomes an empty array, which then fails JSON parsing.
      val bytes = (if (code in 200..299) connection.inputStream else connection.errorStream)
        ?.use { input ->
          val output = ByteArrayOutputStream()
          val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
          while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            // The 2,097,152-byte cap is checked before each write. For example, 2,097,000 buffered
            // bytes plus an 8,192-byte read throws.
            if (output.size() + count > 2_097_152) {
              throw PortalException("پاسخ سرور معتبر نیست .")
            }
            output.write(buffer, 0, count)
          }
          output.toByteArray()
        } ?: ByteArray(0)
      val data = try {
        JSONObject(String(bytes, Charsets.UTF_8))
      } catch (_: Exception) {
        throw PortalException("سرویس ورود آماده نیست یا پاسخ معتبر نمی دهد . کمی بعد دوباره تلاش کنید .")
      }
      // Success needs both a 2xx code and "ok": true; a 200 response with ok false still throws.
      if (code !in 200..299 || !data.optBoolean("ok")) {
        // Only authenticated calls that get 401 or 403 count as expired and clear the token. The
        // server's message is used when it is not blank.
        val expired = authenticated && code in listOf(401, 403)
        if (expired) session.clear()
        throw PortalException(
          data.optString("message").ifBlank { "درخواست انجام نشد . دوباره تلاش کنید ." },
          requiresLogin = expired,
        )
      }
      data
    } catch (exc: PortalException) {
      throw exc
    } catch (_: Exception) {
      throw PortalException("ارتباط با سرور برقرار نشد . اینترنت را بررسی و دوباره تلاش کنید .")
    } finally {
      // disconnect runs on every path, including thrown exceptions.
      connection.disconnect()
    }
  }

  companion object {
    private const val PROVISIONING_REVISION = "v4:"
    private val provisionMutex = Mutex()
    private val CONFIG_HASH = Regex("[0-9a-f]{64}")

    /**
     * A refresh is needed when there is no marker, when the marker lacks the current prefix, or
     * when a known revision differs. An unknown revision under the current prefix keeps the cache.
     */
    internal fun needsConfigRefresh(fingerprint: String?, revision: String?) =
      fingerprint == null || !fingerprint.startsWith(PROVISIONING_REVISION) ||
        (revision != null && fingerprint != PROVISIONING_REVISION + revision)

    private fun configRevision(data: JSONObject): String? =
      data.optString("config_revision").takeIf { CONFIG_HASH.matches(it) }
  }
}
