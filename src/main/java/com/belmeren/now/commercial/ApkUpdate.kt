/*
 * Checks a version-check reply and removes an update that doesn't fit this install.
 * readAmnUpdatePolicy checks the shape, then calls policyForInstalledApp, which changes and
 * returns the same JSONObject, then checks required on any update that is left.
 */
package com.belmeren.now.commercial

import org.json.JSONObject

/** Keep the update only if it targets this package with a newer version code. */
fun policyForInstalledApp(policy: JSONObject, packageName: String, installedVersion: Long): JSONObject {
    val update = policy.optJSONObject("update")?.takeIf {
            // An equal version code is dropped as well. For example, installed 42 keeps only
            // versionCode 43 or higher.
            it.optString("packageName") == packageName && it.optLong("versionCode") > installedVersion
    }
    return policy.put("update", update ?: JSONObject.NULL)
}

/** Validate the AMN policy and hide updates that don't apply to this app. */
fun readAmnUpdatePolicy(raw: JSONObject, packageName: String, installedVersion: Long): JSONObject {
    val maintenance = raw.optJSONObject("maintenance")
    // maintenance.enabled must be a real Boolean, and update must be present as either null or an
    // object.
    if (maintenance?.opt("enabled") !is Boolean || !raw.has("update") ||
        (!raw.isNull("update") && raw.optJSONObject("update") == null)
    ) {
        throw PlayFailure(
            502,
            "INVALID_UPDATE_POLICY",
            "پاسخ بررسی نسخه معتبر نیست . دوباره تلاش کنید .",
        )
    }
    val policy = policyForInstalledApp(raw, packageName, installedVersion)
    if (policy.optJSONObject("update")?.let { it.opt("required") !is Boolean } == true) {
        throw PlayFailure(502, "INVALID_UPDATE_POLICY", "وضعیت به روز رسانی مشخص نشد . دوباره تلاش کنید .")
    }
    return policy
}
