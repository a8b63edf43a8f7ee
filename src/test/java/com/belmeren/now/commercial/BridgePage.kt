package com.belmeren.now.commercial

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.webkit.WebResourceRequest
import androidx.core.content.FileProvider
import com.belmeren.now.stubs.PlayServer
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

/** Runs the main looper until [check] holds, failing after ten seconds. */
fun until(what: String, check: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (check()) return
        check(System.currentTimeMillis() < deadline) { "no $what" }
        Thread.sleep(5)
    }
}

/**
 * PlayActivity opened with [intent] on the play-API stand-in, driven through its bridge as the
 * page drives it; booted unless [boot] is false.
 */
class BridgePage(val server: PlayServer = PlayServer().serveApp(), intent: Intent? = null, boot: Boolean = true) {
    val screen = Robolectric.buildActivity(PlayActivity::class.java, intent).setup()
    val activity: PlayActivity = screen.get()
    private var next = 0

    init {
        Robolectric.setupContentProvider(Documents::class.java, Documents.AUTHORITY)
        // FileProvider keeps its roots statically, from the cache folder of an earlier test's app.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        if (boot) data("boot")
    }

    fun send(action: String, payload: Any = "{}"): Int {
        (shadowOf(activity.web).getJavascriptInterface("Android") as PlayActivity.Bridge).post(action, payload.toString(), ++next)
        return next
    }

    /** The page's reply to request [id] (window.customerReply). */
    fun reply(id: Int): JSONObject {
        val prefix = "window.customerReply($id,"
        var script = ""
        until("reply $id") { shadowOf(activity.web).lastEvaluatedJavascript?.also { script = it }?.startsWith(prefix) == true }
        return JSONObject(JSONTokener(script.removePrefix(prefix).removeSuffix(")")).nextValue() as String)
    }

    fun post(action: String, payload: Any = "{}") = reply(send(action, payload))

    fun data(action: String, payload: Any = "{}"): JSONObject = replyData(send(action, payload))

    /** The data of the reply to request [id], which must be ok. */
    fun replyData(id: Int): JSONObject = reply(id).also { assertTrue(it.toString(), it.getBoolean("ok")) }.getJSONObject("data")

    /** Signs [phone]'s account in as the app stores a sign-in. */
    fun signIn(phone: String): PlayServer.Account {
        val account = server.account(phone)
        val token = server.signIn(account)
        activity.controller.api.store.edit { it.amnStoreLogin(token); it.put("amnSupportUserId", account.id) }
        return account
    }

    /** Answers the next screen started for a result (picker, viewer, save-as) and returns what was asked. */
    fun answer(result: Int = Activity.RESULT_OK, data: Intent? = null): Intent {
        var started: ShadowActivity.IntentForResult? = null
        until("started screen") { shadowOf(activity).nextStartedActivityForResult?.also { started = it } != null }
        shadowOf(activity).receiveResult(started!!.intent, result, data)
        return started!!.intent
    }

    /** A shop order the signed-in account makes, as the purchase flow does. */
    fun order(method: String): String = runBlocking {
        activity.controller.api.request(
            "wallet/orders",
            JSONObject().put("requestId", UUID.randomUUID().toString()).put("packageId", "hours-1").put("paymentMethod", method),
        ).getJSONObject("order").getString("id")
    }

    /** What the page gets when it loads [path] from the app's assets origin. */
    fun load(path: String): ByteArray? {
        val url = Uri.parse("file:///android_asset/$path")
        val request = object : WebResourceRequest {
            override fun getUrl() = url
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val response = shadowOf(activity.web).webViewClient.shouldInterceptRequest(activity.web, request)
        return response?.takeIf { it.statusCode != 404 }?.data?.readBytes()
    }

    fun close() {
        server.close()
    }
}

/**
 * Documents another app offers: content://AUTHORITY/<name> with its name and type from this
 * provider and its bytes from files in the cache (through the resolver's registered streams).
 */
class Documents : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }

    override fun getType(uri: Uri) = types[uri.lastPathSegment]

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "com.belmeren.now.test.documents"
        val types = mutableMapOf<String, String>()

        private fun file(activity: Activity, name: String) = File(File(activity.cacheDir, "documents").apply { mkdirs() }, name)

        private fun uri(name: String): Uri = Uri.parse("content://$AUTHORITY/${Uri.encode(name)}")

        /** Offers [bytes] as [name] of [type]. */
        fun put(activity: Activity, name: String, type: String, bytes: ByteArray): Uri {
            types[name] = type
            val file = file(activity, name).apply { writeBytes(bytes) }
            return uri(name).also { shadowOf(activity.contentResolver).registerInputStreamSupplier(it) { file.inputStream() } }
        }

        /** A document the user chose to save into. */
        fun target(activity: Activity, name: String): Uri =
            uri(name).also { shadowOf(activity.contentResolver).registerOutputStreamSupplier(it) { file(activity, name).outputStream() } }

        fun read(activity: Activity, name: String) = file(activity, name).readBytes()
    }
}
