/*
 * The server's language rule for the app or one account: a locked language wins, then the
 * account's own stored choice, then the default.
 */
package com.belmeren.now.commercial

import android.content.Context

internal data class AmnLanguagePolicy(val defaultLocale: String, val lockedLocale: String?, val canChoose: Boolean) {
    fun resolve(context: Context, accountId: Long?): String =
        amnResolveLanguage(lockedLocale, amnSelectedLanguage(context, accountId), defaultLocale)
}
