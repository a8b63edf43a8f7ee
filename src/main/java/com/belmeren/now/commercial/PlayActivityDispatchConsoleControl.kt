/*
 * Runs amn-admin-console-start: the start that postCommand registered with controlNavigation under
 * its requestId stays wanted through PlayActivityControlStarting while PlayApi.amnStartControl
 * allocates the lease and prepares the admin transport, which then opens StreamActivity. The
 * stream's guard releases the lease when the stream closes (amnFinishControl).
 */
package com.belmeren.now.commercial

import org.json.JSONObject

internal suspend fun PlayActivity.dispatchConsoleControl(payload: JSONObject): JSONObject {
    val transport = controller.api.amnStartControl(
        this,
        amnConsoleId(payload, "id"),
        PlayActivityControlStarting(this, payload.getString("requestId")),
    ) ?: throw IllegalStateException("نشست مدیریت کنسول پایان یافت .")
    openStream(transport)
    return JSONObject().put("opened", true).put("sessionId", transport.id)
}
