/*
 * Looks up the named string extra on the wrapped Intent, or returns null.
 */
package com.belmeren.now.commercial

import android.content.Intent

class PlayActivityAmnReminderGetExtra(private val intent: Intent) : Function1<String, String?> {

    override fun invoke(str: String): String? = intent.getStringExtra(str)
}
