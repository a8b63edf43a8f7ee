/*
 * Keeps the portal's bearer token and its expiry (Unix seconds) in private shared preferences. An
 * expired token reads as none.
 */
package com.belmeren.now.portal

import android.content.Context

class PortalSessionStore(context: Context) {
  private val prefs = context.getSharedPreferences("portal_session", Context.MODE_PRIVATE)

  fun save(token: String, expiresAt: Long) {
    prefs.edit().putString(KEY_TOKEN, token).putLong(KEY_EXPIRES_AT, expiresAt).apply()
  }

  fun token(): String? {
    val token = prefs.getString(KEY_TOKEN, null) ?: return null
    if (System.currentTimeMillis() / 1_000L >= prefs.getLong(KEY_EXPIRES_AT, 0L)) {
      clear()
      return null
    }
    return token
  }

  fun clear() {
    prefs.edit().remove(KEY_TOKEN).remove(KEY_EXPIRES_AT).apply()
  }

  private companion object {
    const val KEY_TOKEN = "token"
    const val KEY_EXPIRES_AT = "expires_at"
  }
}
