/*
 * Runs a command sent from the web page and answers it: postCommand calls handleBridgeCommand,
 * turns failures into ok:false JSON, and passes the reply to window.customerReply under requestId.
 * Local actions run directly, and all others go through dispatch under the commands mutex.
 */
package com.belmeren.now.commercial

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal suspend fun PlayActivity.postCommand(
    action:String,
    payloadText:String,
    requestId:Int
) {
        val response = try {
            handleBridgeCommand(action, payloadText)
        } catch (e: CancellationException) {
            throw e
        } catch (e: PlayFailure) {
            JSONObject()
                .put("ok", false)
                .put("code", e.code)
                .put("status", e.status)
                .put("message", e.message)
        } catch (e: IllegalArgumentException) {
            JSONObject().put("ok", false).put("message", e.message.persianSafe())
        } catch (e: IllegalStateException) {
            JSONObject().put("ok", false).put("message", e.message.persianSafe())
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("message", "انجام درخواست ممکن نشد . اتصال را بررسی و دوباره تلاش کنید .")
        }
        // The reply is dropped if the activity is destroyed, the renderer is gone or the WebView
        // has left PAGE; quote passes the JSON to the page as a string literal.
        if (!isDestroyed && rendererAlive && web.url == PlayActivity.PAGE) {
            web.evaluateJavascript(
                "window.customerReply($requestId,${JSONObject.quote(response.toString())})",
                null
            )
        }
}
private suspend fun PlayActivity.handleBridgeCommand(action: String, payloadText: String): JSONObject {
        // Support and staff-ticket actions allow 65536 characters and all others 8192, so a
        // 10000-character bars payload fails with 413 before parsing.
        val commandLimit = if (action == "support-create" || action == "support-reply" || action == "amn-staff-ticket-reply") 64 * 1024 else 8 * 1024
        if (payloadText.length > commandLimit) throw PlayFailure(413, "INPUT_TOO_LARGE", "اندازه درخواست بیش از حد مجاز است .")
        val payload = JSONObject(payloadText)
        val amnAdminConsoleStart = action == "amn-admin-console-start"
        // Console start first registers with controlNavigation, using the stored amnSupportUserId,
        // and then still goes through the locked dispatch.
        if (amnAdminConsoleStart) controlNavigation.start(payload, controller.api.store.read().getLong("amnSupportUserId"))
        // Local actions run without taking the command lock.
        val localAction = action == "launch-ready" || action == "launch-error" || action == "bars" || action == "admin-consoles" || action == "amn-admin-console-detail" || action == "amn-admin-console-returned" || action == "amn-admin-console-cancel-start"
        val data = if (localAction) {
            when (action) {
                "amn-admin-console-returned" -> {
                    // Returned and cancel-start only notify controlNavigation and reply with empty
                    // data; a missing requestId throws JSONException.
                    controlNavigation.acknowledged(payload.getString("requestId"))
                    JSONObject()
                }
                "amn-admin-console-cancel-start" -> {
                    controlNavigation.cancel(payload.getString("requestId"))
                    JSONObject()
                }
                else -> dispatch(action, payload)
            }
        } else commands.withLock { dispatch(action, payload) }
        return JSONObject().put("ok", true).put("data", data)
}

// Only messages containing Persian/Arabic letters are shown; anything else falls back to the generic message.
private fun String?.persianSafe(): String =
    if (this != null && any { it >= '\u0622' && it < '\u06cd' }) this
    else "انجام درخواست ممکن نشد . اتصال را بررسی و دوباره تلاش کنید ."
