/*
 * Helpers for support notifications: one parses the ticket id from a message, and two read or
 * update the support fields in the stored session JSON.
 */
package com.belmeren.now.commercial

import androidx.lifecycle.MutableLiveData
import org.json.JSONObject

fun amnSupportTicketId(kind: String?, thread: String?): Long? =
	if (kind == "support_reply" && thread?.matches(Regex("[1-9][0-9]{0,18}")) == true)
		thread.toLongOrNull()
	else
		null

fun amnSupportRecordToken(session: JSONObject, auth: String, value: String?) {
	if (!auth.isBlank() && session.optString("token") == auth)
		if (value == null)
			session.remove("amnSupportToken")
		else
			session.put("amnSupportToken", value)
}

fun amnSupportRecipientMatches(session: JSONObject, recipientId: String?) =
	session.optLong("amnSupportUserId").let { it > 0 && it.toString() == recipientId } && session.optString("token").isNotBlank()

const val AMN_SUPPORT_CHANNEL = "support_replies"

/** Signals that the support inbox changed. */
val amnSupportInboxChanged = MutableLiveData<Any?>()
