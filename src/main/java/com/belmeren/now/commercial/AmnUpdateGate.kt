/*
 * Decides which actions may run until an update policy has been seen and checked.
 */
package com.belmeren.now.commercial

import org.json.JSONObject

internal class AmnUpdateGate {
	var offer: AmnUpdateOffer? = null
		private set
	var verified = false
		private set

	val required get() = offer?.required == true

	/**
	 * Gate actions always pass. Other actions need observe to have run, and a required update lets
	 * only "end" through.
	 */
	fun allows(action: String): Boolean =
		isGateAction(action) || verified && (!required || action == "end")

	fun isGateAction(action: String): Boolean = when (action) {
		"boot", "update", "bars", "launch-ready", "launch-error" -> true
		else -> false
	}

	fun observe(policy: JSONObject) {
		offer = policy.optJSONObject("update")?.let {
			// A missing versionCode makes getLong throw before verified is set.
			AmnUpdateOffer(it.getLong("versionCode"), it.optString("sha256"), it.optBoolean("required"))
		}
		verified = true
	}

	fun recheckOnEntry() {
		verified = false
	}
}
