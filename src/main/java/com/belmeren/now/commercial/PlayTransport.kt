package com.belmeren.now.commercial

import android.content.Context
import android.os.SystemClock
import com.belmeren.now.common.Preferences
import com.belmeren.now.common.parsePortalSettings
import com.belmeren.now.lib.ConnectInfo
import com.belmeren.now.portal.ConsoleRelay
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

const val DIRECT_TRANSPORT = "direct-v1"

const val AMN_CONTROL_ROUTE_UNAVAILABLE = "مسیر مستقیم مدیریت این کنسول در دسترس نیست . نسخه سرور را بررسی کنید ."

// Converts a server-side end time into a deadline on the elapsedRealtime clock.
fun alignedDeadline(
    endsAt: String,
    serverNow: String,
    receivedServerMs: Long,
    receivedElapsedMs: Long
): Long {
    // When serverNow is empty or the literal text null, the server time recorded with the reply
    // stands in for it.
    val serverNowMs = if (serverNow.isBlank() || serverNow == "null") receivedServerMs else Instant.parse(serverNow).toEpochMilli()
    val remaining = Instant.parse(endsAt).toEpochMilli() - serverNowMs
    return receivedElapsedMs + remaining.coerceAtLeast(0)
}

/**
 * The constructor is private, so instances come only from prepare, which registers each one as the
 * single current transport.
 */
class PlayTransport private constructor(
    val id: String,
    val consoleName: String,
    val info: ConnectInfo,
    private val relay: ConsoleRelay?,
    val rentalClock: DirectRentalClock?,
    @Volatile var deadline: Long,
    private val leaseToken: String,
    val isAdminControl: Boolean
) {
    // Set once native teardown has begun.
    @Volatile var nativeClosing = false
        private set

    /**
     * This is null unless the session was in rental mode.
     */
    val rentalDeadline: Long? get() = rentalClock?.elapsedEnd

    /**
     * Both the lease id and its token must match this transport for the credential to count as its
     * own.
     */
    fun ownsCredential(lease: JSONObject): Boolean =
        lease.optString("id") == id && lease.optString("token") == leaseToken

    fun beginNativeClose() {
        nativeClosing = true
        // For admin control, the relay is closed as soon as teardown starts. Otherwise it stays
        // open until close().
        if (isAdminControl) relay?.close()
    }

    fun close() {
        // The singleton is cleared only if it still points at this instance, so closing an older
        // transport cannot unregister a newer one.
        synchronized(holder) {
            if (current === this) current = null
        }
        relay?.close()
    }

    companion object {
        private val holder = Any()

        @Volatile private var current: PlayTransport? = null

        /**
         * The field defaults to expiresAt. The reply must carry _receivedServerMs and
         * _receivedElapsedMs, or getLong throws.
         */
        fun deadline(session: JSONObject, reply: JSONObject, field: String = "expiresAt"): Long {
            val endsAt = session.getString(field)
            val authoritativeServer = session.optString("serverNow")
            return alignedDeadline(
                endsAt,
                authoritativeServer,
                reply.getLong("_receivedServerMs"),
                reply.getLong("_receivedElapsedMs")
            )
        }

        /**
         * This returns the current transport only when its id matches, and null otherwise.
         */
        fun find(id: String): PlayTransport? = current?.takeIf { it.id == id }

        fun hasActiveTransport(): Boolean = current != null

        /**
         * This is true only while a transport is registered and has begun native teardown.
         */
        val isClosing: Boolean get() = current?.nativeClosing == true

        suspend fun prepare(
            context: Context,
            api: PlayApi,
            lease: JSONObject,
            reply: JSONObject,
            stillStarting: () -> Boolean = { true }
        ): PlayTransport {
            val session = reply.getJSONObject("session")
            val adminSession = lease.optString("mode") == "admin"
            // The lease and the session must agree on admin mode, or an IllegalArgumentException
            // is thrown.
            require(adminSession == (session.optString("mode") == "admin"))
            val adminDeadline = if (adminSession) amnControlDeadline(lease, reply) else null
            if (adminDeadline != null && adminDeadline <= SystemClock.elapsedRealtime()) error("نشست مدیریت کنسول پایان یافت .")
            val profile = if (adminSession) amnControlCall(api, lease, "profile") else api.sessionCall(lease, "profile", null)
            // Starting is checked again after the profile call, so a start abandoned during the
            // network round trip goes no further.
            check(stillStarting())
            return withContext(Dispatchers.IO) {
                val assignment = validatePlayProfile(profile, session, lease.getString("id"))
                val sessionId = session.getString("id")
                val rentalClock = if (session.optString("mode") == "rental")
                    DirectRentalClock(profile) else null
                // Precedence is the admin deadline first, then the rental clock's end, then the
                // session's expiresAt aligned to the elapsed clock.
                val sessionDeadline = adminDeadline
                    ?: rentalClock?.elapsedEnd
                    ?: deadline(session, reply)
                require(sessionDeadline > SystemClock.elapsedRealtime())
                // A relay is opened only for non-direct assignments. Direct ones connect to the
                // route's host and external port base.
                val relay = if (assignment.direct) null else profile.getJSONObject("relay").let { descriptor ->
                    ConsoleRelay.open(
                        descriptor.getString("url"),
                        descriptor.getLong("consoleId"),
                        sessionId,
                        descriptor.getLong("generation"),
                        lease.getString("token")
                    )
                }
                try {
                    val host = relay?.localHost ?: assignment.route.host
                    val connectInfo = ConnectInfo(
                        true,
                        host,
                        assignment.host.rpRegistKey,
                        assignment.host.rpKey,
                        Preferences(context).videoProfile,
                        relay?.portBase ?: assignment.route.externalPortBase
                    )
                    // Starting and the deadline are checked once more after the relay opens and
                    // before anything is registered.
                    check(stillStarting() && sessionDeadline > SystemClock.elapsedRealtime())
                    val created = PlayTransport(
                        sessionId, session.getString("consoleName"), connectInfo, relay,
                        rentalClock, sessionDeadline, lease.getString("token"), adminSession
                    )
                    // Only one transport may be current. A second prepare fails the check here,
                    // and the catch below closes its relay.
                    synchronized(holder) {
                        check(current == null)
                        current = created
                    }
                    created
                } catch (error: Exception) {
                    // Any failure after the relay opens closes it before rethrowing, so a failed
                    // prepare never leaves a relay open.
                    relay?.close()
                    throw error
                }
            }
        }
    }
}

fun validatePlayProfile(
    profile: JSONObject,
    session: JSONObject,
    leaseId: String
): PlayAssignment {
    val settings = parsePortalSettings(profile.getJSONObject("config").toString())
    // single() throws unless the config holds exactly one registered host and exactly one manual
    // host.
    val host = settings.registeredHosts.single()
    val route = settings.manualHosts.single()
    val adminSession = session.optString("mode") == "admin"
    // Admin and rental sessions both require a direct transport. Any other mode must use a relay.
    val direct = adminSession || session.optString("mode") == "rental"
    require(host.target.isPS5 && host.serverMac == route.serverMac)
    val descriptor: JSONObject
    if (direct) {
        // A transport descriptor is accepted only when the profile has no relay entry.
        val transport = profile.optJSONObject("transport").takeIf { !profile.has("relay") }
        if (transport?.optString("kind") == DIRECT_TRANSPORT) {
            descriptor = profile.getJSONObject("transport")
        } else {
            val requiredMessage = if (adminSession) AMN_CONTROL_ROUTE_UNAVAILABLE else "مسیر مستقیم این اجاره در دسترس نیست ."
            throw IllegalArgumentException(requiredMessage)
        }
    } else {
        // A relayed profile must carry no transport entry, and its route must point at loopback.
        require(!profile.has("transport") && route.host == "127.0.0.1")
        descriptor = profile.getJSONObject("relay")
    }
    // The lease id, session id and descriptor sessionId must match, and so must consoleId and
    // generation. Any mismatch throws IllegalArgumentException.
    require(
        leaseId == session.getString("id") &&
            descriptor.getString("sessionId") == leaseId &&
            descriptor.getLong("consoleId") == session.getLong("consoleId") &&
            descriptor.getLong("generation") == session.getLong("generation")
    )
    return PlayAssignment(host, route, direct)
}
