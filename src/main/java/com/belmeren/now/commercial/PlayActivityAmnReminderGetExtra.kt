/*
 * Looks up the named string extra on the wrapped Intent, or returns null.
 */
package com.belmeren.now.commercial

import android.content.Intent

class PlayActivityAmnReminderGetExtra(private val intent: Intent) : Function1<String, String?> {

    override fun invoke(name: String): String? = intent.getStringExtra(name)
}
