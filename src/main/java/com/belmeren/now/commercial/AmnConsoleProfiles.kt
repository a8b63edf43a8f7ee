/*
 * Lets the user pick a connection-profile file in the system document picker, parses it off the
 * main thread and keeps one draft under a random id bound to a recipient. A pick suspends on a
 * deferred that the picker callback completes. Get hands the draft back only for a matching id and
 * recipient.
 */
package com.belmeren.now.commercial

import android.net.Uri
import android.provider.OpenableColumns

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.UUID

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

// Picks a console connection-profile file natively and keeps the parsed profile in memory, tied to the recipient it
// was picked for, until it is taken or cleared.
internal class AmnConsoleProfiles(private val activity: AppCompatActivity) {
    /**
     * Registered at construction because the Activity Result API requires registration before the
     * activity starts; a result that arrives with no pick waiting is dropped.
     */
    private val picker = activity.registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> pending?.complete(uri) }
    private var pending: CompletableDeferred<Uri?>? = null

    private var draftId: String? = null
    private var draft: JSONObject? = null
    private var recipient: Long? = null

    // Pick a connection-profile file for the given recipient and keep its parsed JSON as the current draft.
    suspend fun pick(recipientId: Long): JSONObject {
        require(recipientId > 0)
        val result = CompletableDeferred<Uri?>()
        pending = result
        // Clearing in finally keeps a cancelled or failed wait from leaving a stale deferred for
        // the callback.
        val uri = try { picker.launch(arrayOf("*/*")); result.await() } finally { pending = null }
        // A cancelled picker leaves any earlier draft untouched.
        if (uri == null) return JSONObject().put("cancelled", true)
        // Only content URIs from other apps; the app's own file provider is refused.
        if (uri.scheme != "content" || uri.authority == "${activity.packageName}.fileprovider") {
            throw IllegalArgumentException("Failed requirement.")
        }
        val resolver = activity.contentResolver
        val (name, profile) = withContext(Dispatchers.IO) {
            val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            val source = resolver.openInputStream(uri)
                ?: throw IllegalArgumentException("فایل اتصال باز نشد .")
            val profile = source.use { amnReadConsoleJson(it) }
            amnSupportFileName(name ?: "console.json") to profile
        }
        val id = UUID.randomUUID().toString()
        // Replaces any previous draft, so a profile id from an earlier pick no longer works with
        // get.
        draftId = id; draft = profile; recipient = recipientId
        return JSONObject().put("profileId", id).put("name", name)
    }

    // Returns the picked profile only for its id and only to the recipient it was picked for.
    fun get(id: String, recipientId: Long): JSONObject =
        draft?.takeIf { id == draftId && recipient == recipientId }
            ?: throw IllegalArgumentException("فایل اتصال را دوباره انتخاب کنید .")

    // Drops the draft; with an id, only if that id is the current draft.
    fun clear(id: String? = null) {
        // A stale id is ignored, so it cannot wipe a newer draft.
        if (id != null && id != draftId) return
        draftId = null; draft = null; recipient = null
    }

    /**
     * Cancelling the pending deferred makes a suspended pick throw a cancellation instead of
     * waiting forever.
     */
    fun close() { pending?.cancel(); clear() }
}

/** Reads a connection-profile file of at most 1 MiB as one JSON object. */
internal fun amnReadConsoleJson(stream: InputStream): JSONObject {
    val output = ByteArrayOutputStream()
    amnCopyFile(stream, output, 1024L * 1024L)
    return try {
        JSONObject(output.toString("UTF-8"))
    } catch (e: JSONException) {
        throw IllegalArgumentException("فایل اتصال معتبر نیست .")
    }
}
