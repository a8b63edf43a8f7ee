/*
 * The shop's own flows that PlayActivity.dispatch hands over by action name: phone and Google
 * sign-in, the account with its restriction, logout, language, play and rental sessions that open
 * the stream screen, and purchases with their checkout. Each runs on the controller's PlayApi and
 * keeps its progress in the PlayStore through the edit blocks beside this file, so a retry after a
 * lost reply sends the same request id.
 */
package com.belmeren.now.commercial

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.belmeren.now.portal.normalizePortalPhone
import com.belmeren.now.stream.StreamActivity
import java.io.IOException
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal val amnPlayFlows = setOf(
    "sign-in", "sign-in-verify", "sign-in-register", "account", "logout",
    "google-start", "google-finish", "google-status", "google-cancel", "google-retry", "language",
    "play-start", "end", "rentals", "rental-start", "purchase-options", "purchase-start", "purchase-status",
)

internal fun PlayController.google() = AmnGoogleLogin(
    api.origin, PlayStoreReader(api.store), PlayStoreEditor(api.store)::invoke,
    { path, body, link -> api.request(path, body, auth = link) },
)

internal suspend fun PlayController.execute(activity: PlayActivity, action: String, payload: JSONObject): Any = when (action) {
    "sign-in" -> {
        val phone = normalizePortalPhone(payload.getString("phone")) ?: throw IllegalArgumentException("شماره موبایل معتبر نیست .")
        api.request("auth/request", one("phone", phone), auth = false)
    }
    "sign-in-verify" -> signIn(activity, api.request("auth/verify", challenge(payload), auth = false))
    "sign-in-register" -> signIn(activity, api.request("auth/register", challenge(payload).put("name", payload.getString("name")), auth = false))
    "account" -> account(activity)
    "logout" -> {
        // The push registrations go while the token still signs the requests.
        try { AmnSupportNotifications(activity).sync(api, logout = true) } catch (_: IOException) {}
        try { AmnRentalNotifications(activity).sync(api, logout = true) } catch (_: IOException) {}
        try { api.request("auth/logout", JSONObject()) } catch (_: IOException) {}
        api.store.logout()
        // Its rental reminders go with the account; its support replies went in the support sync.
        AmnRentalNotifications(activity).clearExcept()
        JSONObject()
    }
    "google-start" -> {
        val url = google().start(payload.optBoolean("link"))
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        one("url", url)
    }
    "google-finish" -> {
        val message = google().finish()
        // A finished login stored a token without its account.
        val state = api.store.read()
        if (state.optString("token").isNotBlank() && state.optLong("amnSupportUserId") <= 0) account(activity)
        googleStatus().put("message", message ?: JSONObject.NULL)
    }
    "google-status" -> googleStatus()
    "google-cancel" -> {
        google().cancel()
        googleStatus()
    }
    "google-retry" -> {
        google().retry()
        googleStatus()
    }
    "language" -> {
        val token = api.store.read().optString("token")
        val user = if (token.isBlank()) null else api.accountRequest("auth/me", token).getJSONObject("user")
        val policy = user ?: activity.policy()
        val language = amnSyncLanguage(activity, policy.amnLanguagePolicy(), user?.getLong("id"), payload.getString("language"))
        amnApplyLanguage(language)
        one("language", language)
    }
    "play-start" -> {
        startable()
        val requestId = api.store.edit(StartRequestIdAssigner(this)).getString("startRequest")
        val reply = granted(StartRequestRemover) { api.request("sessions/start", one("requestId", requestId)) }
        val lease = Ref.ObjectRef<JSONObject>()
        lease.element = lease(reply)
        api.store.edit(StartLeaseAttacher(lease))
        stream(activity, lease.element, reply)
    }
    "end" -> {
        api.store.read().optJSONObject("lease")?.takeIf { it.optString("mode") != "rental" }?.let { endLease(it) }
        JSONObject()
    }
    "rentals" -> api.request("rentals").let { it.put("wholeHours", wholeStoredHours(it.getDouble("availableSeconds"))) }
    "rental-start" -> {
        startable()
        val body = rentalHours(payload)
        val request = api.store.edit(RentalChoiceUpdater(body.toString(), this)).getJSONObject("rentalRequest")
        val reply = granted(RentalRequestRemover) { api.request("rentals/start", body.put("requestId", request.getString("id"))) }
        val credential = lease(reply)
        api.store.edit(KeepRentalCredential(credential))
        stream(activity, credential, reply)
    }
    "purchase-options" -> api.request("wallet/packages")
    "purchase-start" -> {
        val packageId = payload.getString("packageId")
        val method = payload.getString("paymentMethod")
        require(method in setOf("online_gateway", "card_transfer", "crypto_usdt"))
        val request = api.store.edit(PurchaseChoiceUpdater("$packageId/$method", this)).getJSONObject("purchaseRequest")
        val order = granted(PurchaseRequestRemover) {
            api.request("wallet/orders", one("requestId", request.getString("id")).put("packageId", packageId).put("paymentMethod", method))
        }.getJSONObject("order")
        // Card-transfer and USDT orders go on with their own handlers (amn-transfer-*, amn-usdt-*).
        val checkout = when (method) {
            "card_transfer" -> AmnCheckoutResult(null, transferId = order.getString("id"))
            "crypto_usdt" -> AmnCheckoutResult(null, invoiceId = order.getString("id"))
            else -> AmnCheckoutResult(checkoutUri(order))
        }
        if (method != "online_gateway") api.store.edit(PurchaseRequestRemover)
        else api.store.edit(PurchaseRecorder("order", order.getString("id"), checkout.url, order))
        // The payment tab comes back with its redirect; any other way back leaves the order as it was.
        val returned = checkout.url != null && isVerifiedPaymentTarget(activity.amnOpenSettings(paymentBrowserIntent(checkout.url)).data?.data)
        (if (returned) orderStatus() else one("order", order))
            .put("transferId", checkout.transferId ?: JSONObject.NULL)
            .put("invoiceId", checkout.invoiceId ?: JSONObject.NULL)
            .put("returned", returned)
    }
    "purchase-status" -> orderStatus()
    else -> throw IllegalStateException("درخواست معتبر نیست .")
}

private fun challenge(payload: JSONObject) =
    JSONObject().put("challengeId", payload.getString("challengeId")).put("code", payload.getString("code"))

private suspend fun PlayController.signIn(context: Context, reply: JSONObject): JSONObject {
    api.store.edit(SignInStoreLogin(reply.getString("token")))
    return account(context)
}

/**
 * Keeps the signed-in account's id and its restriction: a restricted account finishes what is
 * pending and is signed out unless a stream of this device still holds its lease.
 */
private suspend fun PlayController.account(context: Context): JSONObject {
    val token = api.store.read().optString("token")
    val user = api.accountRequest("auth/me", token).getJSONObject("user")
    val restriction = if (user.isNull("restriction")) null else user.getString("restriction")
    var fresh = false
    api.store.whileSignedIn(token) {
        fresh = api.store.read().optLong("amnSupportUserId") != user.getLong("id")
        if (fresh) api.store.edit(BootStateSupportUser(user.getLong("id")))
        if (restriction == null) api.store.edit(BootStateRestrictionRemover) else api.store.edit { it.put("restriction", restriction) }
    }
    if (fresh) {
        AmnSupportNotifications(context).refresh()
        AmnRentalNotifications(context).refresh()
    }
    if (restriction != null) {
        amnFinishRestrictedAccess(
            PlayTransport.hasActiveTransport(), RestrictedFinishPending(this),
            { api.store.read().optJSONObject("lease")?.let { endLease(it) } }, RestrictedLogout(api.store),
        )
    }
    return one("user", user).put("signedIn", api.store.read().optString("token") == token)
}

private fun PlayController.googleStatus(): JSONObject {
    val status = google().status()
    return one("status", status ?: JSONObject.NULL).put("signedIn", api.store.read().optString("token").isNotBlank())
}

/** Only one session runs on the device; what an earlier run left unsent goes first. */
private suspend fun PlayController.startable() {
    check(!PlayTransport.hasActiveTransport()) { "نشست باز این دستگاه را ابتدا ببندید ." }
    finishPending()
}

/** A refused request (4xx) drops its stored request id, so the next try gets a new one. */
private suspend fun PlayController.granted(remover: (JSONObject) -> Unit, call: suspend () -> JSONObject): JSONObject = try {
    call()
} catch (error: PlayFailure) {
    if (error.status in 400..499) api.store.edit(remover)
    throw error
}

private fun lease(reply: JSONObject): JSONObject {
    val session = reply.getJSONObject("session")
    return JSONObject().put("id", session.getString("id")).put("mode", session.getString("mode"))
        .put("token", reply.getString("leaseToken").also { require(it.isNotBlank()) })
}

/** Opens the stream screen on a prepared transport; a lease that cannot be streamed is ended. */
private suspend fun PlayController.stream(activity: PlayActivity, lease: JSONObject, reply: JSONObject): JSONObject {
    val transport = try {
        PlayTransport.prepare(activity, api, lease, reply)
    } catch (error: Exception) {
        try { endLease(lease) } catch (_: IOException) {}
        throw error
    }
    activity.openStream(transport)
    return one("session", reply.getJSONObject("session"))
}

/** Opens the stream screen on a prepared transport. */
internal fun PlayActivity.openStream(transport: PlayTransport) {
    startActivity(
        Intent(this, StreamActivity::class.java)
            .putExtra("connect_info", transport.info)
            .putExtra("console_name", transport.consoleName)
            .putExtra("play_transport", transport.id),
    )
}

/** Ends a lease this device holds: a play lease through its end, a rental through the stored rental stop. */
private suspend fun PlayController.endLease(lease: JSONObject) {
    if (lease.optString("mode") == "rental") {
        api.store.edit { if (it.optJSONObject("lease")?.optString("id") == lease.getString("id")) it.put("stoppedRental", lease) }
        api.flushRentalStop()
    } else {
        api.store.edit(FinishLeaseEnder(lease))
        api.finishLease(lease)
    }
}

/** The stored order as the server has it now; one no longer pending is cleared with its request. */
private suspend fun PlayController.orderStatus(): JSONObject {
    val id = api.store.read().optString("order").takeIf { it.isNotEmpty() } ?: return one("order", JSONObject.NULL)
    require(amnInvoiceId.matches(id))
    val order = api.request("wallet/orders/$id").getJSONObject("order")
    if (order.optString("status") != "pending") api.store.edit(BootStateOrderRemover)
    return one("order", order)
}

/** Hands a Google sign-in return link (rentcloudnow://play/google?receipt=...) to the pending login. */
internal fun PlayActivity.acceptGoogleReturn(intent: Intent?) {
    intent?.dataString?.let { controller.google().acceptReturn(it) }
}
