/*
 * Maps an admin action name to one backend request through api, validating arguments before any
 * call, and returns the response or a locally built JSONObject. The top-level helpers turn
 * argument JSON into checked ids and request bodies, and execute reuses them across actions.
 * Console saving is the one multi-step path: it reads a stored profile from profiles, merges it
 * into the edit body, sends it, and only then clears that profile.
 */
package com.belmeren.now.commercial

import org.json.JSONObject

/**
 * Runs administration actions, selected by name, against the backend API.
 */
internal class PlayAdministration(
  private val api: PlayApi,
  private val profiles: AmnConsoleProfiles,
) {
  @Suppress("CyclomaticComplexMethod")
  suspend fun execute(action: String, args: JSONObject): Any = when (action) {
    "admin-users" -> api.request("admin/users")
    "admin-maintenance" -> JSONObject()
      .put("maintenance", api.request("admin/app").getJSONObject("maintenance"))
    "admin-set-maintenance" -> {
      val message = args.getString("message")
      // A message longer than 500 characters throws IllegalArgumentException before any request is
      // sent.
      require(message.length <= 500)
      api.request(
        "admin/app/maintenance",
        JSONObject().put("enabled", args.getBoolean("enabled")).put("message", message),
        method = "PUT",
      )
    }
    "admin-consoles" -> api.request("admin/consoles?limit=50&offset=${offset(args)}")
    "admin-kick" -> {
      val sessionId = args.getString("sessionId")
      val generation = args.getLong("generation")
      // The session id must be 1 to 128 letters, digits, underscores or hyphens, and the
      // generation must not be negative.
      require(generation >= 0 && sessionId.matches(Regex("[A-Za-z0-9_-]{1,128}")))
      api.request(
        "admin/consoles/${consoleId(args)}/kick",
        JSONObject().put("sessionId", sessionId).put("generation", generation),
      )
    }
    "admin-set-ban" -> api.request(
      "admin/users/${consoleId(args)}/ban",
      JSONObject().put("banned", args.getBoolean("banned")),
      method = "PUT",
    )
    "amn-admin-live" -> api.request("admin/sessions/live")
    "amn-admin-payments" -> {
      val method = args.optString("method", "all")
      // Only listed methods get into the query string; "all" adds no filter, while "card_transfer"
      // appends "&paymentMethod=card_transfer".
      require(method in setOf("all", "online_gateway", "card_transfer", "crypto_usdt", "gift_card"))
      val filter = if (method == "all") "" else "&paymentMethod=$method"
      api.request("admin/payments?limit=25&offset=${offset(args)}$filter")
    }
    "amn-admin-transfer-records" -> api.request(
      "admin/card-transfers?limit=25&offset=${offset(args)}",
    )
    "amn-admin-crypto-records" -> api.request(
      "admin/crypto-invoices?limit=25&offset=${offset(args)}",
    )
    "amn-admin-session-end" -> api.request("admin/sessions/${amnControlUuid(args.getString("id"))}/end", JSONObject())
    "amn-admin-finance-options" -> api.request("admin/finance/options")
    "amn-admin-console-owner" -> api.request(
      "admin/finance/consoles/${consoleId(args)}/owner",
      amnConsoleOwner(args),
      method = "PUT",
    )
    "amn-admin-console-pick" -> profiles.pick(userId())
    "amn-admin-console-save" -> {
      // A JSON null id creates a console with a POST, and any other id updates that console with a
      // PUT.
      val id = if (args.isNull("id")) null else consoleId(args)
      val profileId = if (args.isNull("profileId")) null else args.getString("profileId")
      val edit = amnConsoleEdit(args, profileId?.let { profiles.get(it, userId()) })
      val response = if (id == null) {
        api.request("admin/consoles", edit)
      } else {
        api.request("admin/consoles/$id", edit, method = "PUT")
      }
      // The profile is cleared only once the request has returned, so a request that throws leaves
      // it stored.
      profileId?.let(profiles::clear)
      response
    }
    "amn-admin-console-detail" -> api.request("admin/consoles/${consoleId(args)}")
    "amn-admin-console-probe" -> api.request("admin/consoles/${consoleId(args)}/probes", JSONObject())
    "amn-admin-console-probe-status" -> {
      val id = consoleId(args)
      api.request("admin/consoles/$id/probes/${amnControlUuid(args.getString("probeId"))}")
    }
    "amn-admin-console-clear" -> {
      // Clears the stored profile locally without calling the backend.
      profiles.clear(args.getString("profileId"))
      JSONObject()
    }
    "amn-admin-console-history" -> api.request(
      "admin/sessions?consoleId=${consoleId(args)}&limit=15&offset=${offset(args)}",
    )
    else -> throw IllegalStateException("عملیات مدیریت معتبر نیست .")
  }

  private fun consoleId(args: JSONObject): Long = amnConsoleId(args, "id")

  /**
   * Reads the support user id from the stored state; getLong throws if that key is absent.
   */
  private fun userId(): Long = api.store.read().getLong("amnSupportUserId")

  /**
   * A missing offset defaults to 0, and a negative one throws.
   */
  private fun offset(args: JSONObject): Int = args.optInt("offset", 0).also { require(it >= 0) }
}

/**
 * The value is parsed from its string form, so 42 and "42" both give 42, while 0, -3 or "abc"
 * throw.
 */
internal fun amnConsoleId(args: JSONObject, key: String): Long =
  args.get(key).toString().toLongOrNull()?.takeIf { it > 0 }
    ?: throw IllegalArgumentException("شناسه انتخاب شده معتبر نیست .")

internal fun amnConsoleOwner(args: JSONObject): JSONObject {
  // The ownerId key must be present, but it may be JSON null, which is sent on as JSONObject.NULL.
  require(args.has("ownerId"))
  val ownerId = if (args.isNull("ownerId")) JSONObject.NULL else amnConsoleId(args, "ownerId")
  return JSONObject().put("ownerId", ownerId).also {
    // The share is optional; when given it must lie between 0 and 100 inclusive.
    if (args.has("sharePercent")) {
      val share = args.getDouble("sharePercent")
      require(share in 0.0..100.0)
      it.put("sharePercent", share)
    }
  }
}

internal fun amnConsoleEdit(args: JSONObject, profile: JSONObject?): JSONObject {
  // Sending only sharePercent still goes through amnConsoleOwner, which fails because ownerId is
  // required.
  val result = if (args.has("ownerId") || args.has("sharePercent")) amnConsoleOwner(args) else JSONObject()
  if (args.has("name")) {
    val name = args.getString("name").trim()
    // The trimmed name must be 1 to 120 characters, so an all-blank name is rejected.
    require(name.isNotEmpty() && name.length <= 120) { "نام کنسول را وارد کنید ." }
    result.put("name", name)
  }
  if (args.has("online")) result.put("online", args.getBoolean("online"))
  if (args.has("expectedGeneration")) {
    val generation = args.getLong("expectedGeneration")
    require(generation >= 0)
    result.put("expectedGeneration", generation)
  }
  if (args.has("upstream")) {
    val upstream = args.getJSONObject("upstream")
    val portBase = upstream.getInt("portBase")
    val output = JSONObject().put("host", upstream.getString("host").trim()).put("portBase", portBase)
    // The host is read first, but a portBase outside 1..65527, such as 65528, throws before
    // upstream is added.
    require(portBase in 1..65527)
    if (upstream.has("wakePort")) {
      val wakePort = upstream.getInt("wakePort")
      require(wakePort in 1..65535)
      output.put("wakePort", wakePort)
    }
    result.put("upstream", output)
  }
  // The stored profile is added under "profile" only when one was found.
  profile?.let { result.put("profile", it) }
  return result
}
