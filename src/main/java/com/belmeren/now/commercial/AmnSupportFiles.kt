/*
 * Byte-capped stream copying, media-type validation with a generic fallback, and attachment name
 * cleanup for support uploads.
 */
package com.belmeren.now.commercial

import java.io.InputStream
import java.io.OutputStream
import java.util.regex.Pattern
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Size
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.belmeren.now.R
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private const val AMN_FILE_LIMIT = 25L * 1024L * 1024L
private const val AMN_UPLOAD_LIMIT = 64L * 1024L * 1024L

internal fun amnCopyFile(stream: InputStream, output: OutputStream, limit: Long): Long {
    val buffer = ByteArray(32 * 1024)
    var total = 0L
    while (true) {
        val count = stream.read(buffer)
        if (count < 0) return total
        total += count
        // The check runs before writing, so the chunk that crosses the limit is never written.
        if (total > limit) throw IllegalArgumentException("حجم فایل از حد مجاز بیشتر است .")
        output.write(buffer, 0, count)
    }
}

/**
 * The whole string must match, so a value such as text/plain; charset=utf-8 fails on the ';', the
 * '=' and the space.
 */
internal fun amnMediaType(mediaType: String?) = mediaType
    ?.takeIf { Pattern.compile("[A-Za-z0-9!#\$&^_.+-]+/[A-Za-z0-9!#\$&^_.+-]+").matcher(it).matches() }
    ?: "application/octet-stream"

/**
 * Only the text after the last slash or backslash is kept, and control characters and quotes
 * become underscores; a blank result, '.' or '..' becomes attachment.
 */
fun amnSupportFileName(value: String): String = Pattern.compile("[\\p{Cntrl}\"\\\\/]")
    .matcher(value.substringAfterLast('/').substringAfterLast('\\'))
    .replaceAll("_")
    .trim()
    .take(160)
    .takeIf { it.isNotBlank() && it != "." && it != ".." }
    ?: "attachment"

/*
 * Copies user-picked documents into private cache temp files, keeps them as staged attachments
 * with optional JPEG previews, and sends them with form fields as a hand-built multipart body.
 * Picking suspends on a CompletableDeferred that the registered activity-result callbacks
 * complete, so only one pick or save can be waiting at a time. Staged files, previews and the
 * viewed download are all temp files owned here, and remove, clear, close, submit and open delete
 * them. open downloads an attachment and either shows it through the app's FileProvider or copies
 * it to a user-chosen document.
 */
// Staging, picking, viewing, and multipart upload of support attachments.
internal class AmnSupportFiles(private val activity: AppCompatActivity) {
    /**
     * Staged attachments keyed by their random id; the linked map keeps pick order, which is the
     * order json() lists them and the upload sends them.
     */
    private val staged = linkedMapOf<String, AmnSupportFile>()
    /**
     * JPEG preview bytes keyed by attachment id and served by preview(); a concurrent map, since
     * preview() may be called from other threads.
     */
    private val previews = ConcurrentHashMap<String, ByteArray>()
    /**
     * The one in-flight pick; the picker callbacks complete it and amnSelect clears it when done.
     */
    private var pending: CompletableDeferred<List<Uri>>? = null
    private var saveTarget: CompletableDeferred<Uri?>? = null
    /**
     * The downloaded file being shown by an external viewer; closeViewer revokes its grant and
     * deletes it.
     */
    private var viewed: File? = null
    private val picker = activity.registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) {
        pending?.complete(it)
    }
    private val amnReceiptPicker = activity.registerForActivityResult(ActivityResultContracts.OpenDocument()) {
        // A cancelled single pick returns null, which becomes an empty list so callers see no
        // selection, not a failure.
        pending?.complete(it?.let(::listOf).orEmpty())
    }
    /**
     * A cancelled or failed save-as completes the waiter with null, and open then writes nothing.
     */
    private val saver = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val target = saveTarget ?: return@registerForActivityResult
        val uri = if (it.resultCode == android.app.Activity.RESULT_OK) it.data?.data else null
        target.complete(uri)
    }
    private val viewer = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { closeViewer() }

    suspend fun pick(): JSONObject {
        val uris = amnSelect(false)
        // The count cap is checked before any copying, so exceeding four files in total rejects
        // the whole selection with IllegalArgumentException.
        require(staged.size + uris.size <= 4) { "\u0647\u0631 \u067e\u06cc\u0627\u0645 \u0645\u06cc \u062a\u0648\u0627\u0646\u062f \u062d\u062f\u0627\u06a9\u062b\u0631 \u0686\u0647\u0627\u0631 \u067e\u06cc\u0648\u0633\u062a \u062f\u0627\u0634\u062a\u0647 \u0628\u0627\u0634\u062f ." }

        // Byte budget left for this pick: for example, with 60000000 bytes already staged, 7108864
        // bytes remain to share among the new files.
        val remaining = 67108864L - staged.values.sumOf { it.file.length() }
        amnStage(uris, remaining, false).forEach { item ->
            staged[item.id] = item
            item.thumbnail?.let { previews[item.id] = it }
        }

        return json()
    }

    suspend fun amnSubmitReceipt(api: PlayApi, path: String, note: String): JSONObject {
        val uris = amnSelect(true)
        // An empty selection reports cancelled without contacting the server.
        if (uris.isEmpty()) return JSONObject().put("cancelled", true)

        val files = amnStage(uris, 26214400L, true)
        return try {
            amnMultipart(api, path, JSONObject().put("note", note), files)
        } finally {
            // Receipt files are never staged, so they are deleted here whether the upload succeeds
            // or throws.
            files.forEach { it.file.delete() }
        }
    }

    private suspend fun amnSelect(receipt: Boolean): List<Uri> {
        val result = CompletableDeferred<List<Uri>>()
        pending = result
        try {
            if (receipt) amnReceiptPicker.launch(arrayOf("image/*", "application/pdf")) else picker.launch(arrayOf("*/*"))
            // Duplicate URIs from one selection are dropped so a document is not copied twice.
            return result.await().distinct()
        } finally {
            // Cleared even on cancellation, so a later callback finds no waiter and is ignored.
            pending = null
        }
    }

    /**
     * Runs on the IO dispatcher; every temp file it creates is deleted if any URI fails, so a
     * selection is staged all-or-nothing.
     */
    private suspend fun amnStage(uris: List<Uri>, extraLimit: Long, receipt: Boolean): List<AmnSupportFile> = withContext(Dispatchers.IO) {
        val staged = mutableListOf<AmnSupportFile>()
        var remainingBytes = extraLimit
        try {
            uris.forEach { uri ->
                val authority = uri.authority?.substringAfterLast('@') ?: uri.authority
                // Only content URIs from other apps' providers are accepted.
                require(uri.scheme == ContentResolver.SCHEME_CONTENT && !authority.isNullOrBlank() && authority != "${activity.packageName}.fileprovider")
                val resolver = activity.contentResolver
                var name = ""
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                    if (c.moveToFirst()) name = c.getString(0).orEmpty()
                }
                val type = amnMediaType(resolver.getType(uri))
                // Receipts accept images, PDFs and the generic octet-stream type; other types stop
                // the whole batch.
                if (receipt && !type.startsWith("image/") && type != "application/pdf" && type != "application/octet-stream") throw IllegalArgumentException("\u06cc\u06a9 \u062a\u0635\u0648\u06cc\u0631 \u06cc\u0627 \u0641\u0627\u06cc\u0644 PDF \u0641\u06cc\u0634 \u0648\u0627\u0631\u06cc\u0632 \u0631\u0627 \u0627\u0631\u0633\u0627\u0644 \u06a9\u0646\u06cc\u062f .")
                val temp = File.createTempFile("amn_support_", ".upload", activity.cacheDir)
                val item = AmnSupportFile(
                    UUID.randomUUID().toString(),
                    amnSupportFileName(name),
                    type,
                    temp,
                    null,
                )
                // Added before copying so the catch block also deletes this temp file if the copy
                // throws.
                staged += item
                val copied = (resolver.openInputStream(uri) ?: throw IOException()).use { input ->
                    val maxSize = minOf(26214400L, remainingBytes)
                    temp.outputStream().use { output -> amnCopyFile(input, output, maxSize) }
                }
                remainingBytes -= copied
                // Replaces the list entry with a copy holding the thumbnail; it refers to the same
                // temp file, so the cleanup still covers it.
                if (!receipt) staged[staged.lastIndex] = item.copy(thumbnail = thumbnail(uri, temp, item.type))
            }
            staged
        } catch (error: Throwable) {
            staged.forEach { it.file.delete() }
            throw error
        }
    }

    internal fun thumbnail(uri: Uri, file: File, mimeType: String): ByteArray? {
        if (!mimeType.startsWith("image/") && !mimeType.startsWith("video/")) return null
        val size = Size(180, 180)
        // Tries the provider's own thumbnail first, then decodes the local copy; any exception
        // yields null rather than failing the pick.
        val bitmap = runCatching { activity.contentResolver.loadThumbnail(uri, size, null) }.getOrNull()
            ?: runCatching { if (mimeType.startsWith("video/")) ThumbnailUtils.createVideoThumbnail(file, size, null) else ThumbnailUtils.createImageThumbnail(file, size, null) }.getOrNull()
            ?: return null
        return try {
            ByteArrayOutputStream().use { output ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, output)
                output.toByteArray()
            }
        } finally {
            // Recycled in finally because the JPEG bytes are all that is kept.
            bitmap.recycle()
        }
    }

    fun preview(path: String): ByteArrayInputStream? =
        previews[path.removePrefix("support-preview/").removeSuffix(".jpg")]?.let(::ByteArrayInputStream)

    fun remove(id: String) {
        staged.remove(id)?.file?.delete()
        previews.remove(id)
    }

    fun clear() {
        staged.values.forEach { it.file.delete() }
        staged.clear()
        previews.clear()
    }

    fun close() {
        // Cancelling makes any suspended pick or save throw CancellationException in its caller.
        pending?.cancel()
        saveTarget?.cancel()
        closeViewer()
        clear()
    }

    fun json() = JSONObject().put("files", JSONArray(staged.values.map { it.json() }))

    suspend fun submit(api: PlayApi, path: String, fields: JSONObject): Any {
        val files = staged.values.toList()
        // With nothing staged, the fields go through the plain request path instead of multipart.
        if (files.isEmpty()) return api.request(path, fields)

        val response = amnMultipart(api, path, fields, files)
        // Staged files are cleared only after the upload returns; if it throws they stay for a
        // retry.
        clear()

        return response
    }

    private suspend fun amnMultipart(api: PlayApi, path: String, fields: JSONObject, files: List<AmnSupportFile>): JSONObject {
        // A random boundary keeps field and file parts from being cut early by chance content.
        val boundary = "amn-${UUID.randomUUID()}"
        val prefixes = fields.keys().asSequence().map { key ->
            "--$boundary\r\nContent-Disposition: form-data; name=\"$key\"\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n${fields.getString(key)}\r\n".toByteArray()
        }.toList()
        val fileHeaders = files.map { file ->
            "--$boundary\r\nContent-Disposition: form-data; name=\"files\"; filename=\"${file.name}\"\r\nContent-Type: ${file.type}\r\n\r\n".toByteArray()
        }
        val end = "--$boundary--\r\n".toByteArray()
        // The length must be exact for fixed-length streaming: field parts, each file header, each
        // file's bytes plus its 2-byte trailing CRLF, and the closing delimiter.
        val total = prefixes.sumOf { it.size.toLong() } + files.sumOf { it.file.length() + 2L } + fileHeaders.sumOf { it.size.toLong() } + end.size
        require(total <= 67108864L) { "\u0627\u0646\u062f\u0627\u0632\u0647 \u06a9\u0644 \u067e\u06cc\u0627\u0645 \u0648 \u067e\u06cc\u0648\u0633\u062a \u0647\u0627 \u0628\u0627\u06cc\u062f \u062d\u062f\u0627\u06a9\u062b\u0631 \u06f6\u06f4 \u0645\u06af\u0627\u0628\u0627\u06cc\u062a \u0628\u0627\u0634\u062f ." }
        return api.amnUpload(path) { connection ->
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connection.setFixedLengthStreamingMode(total)
            connection.outputStream.buffered().use { output ->
                prefixes.forEach(output::write)
                files.forEachIndexed { index, file ->
                    output.write(fileHeaders[index])
                    file.file.inputStream().use { input -> input.copyTo(output) }
                    // The CRLF that ends each file part, already counted in the total above.
                    output.write("\r\n".toByteArray())
                }
                output.write(end)
            }
        }
    }

    suspend fun open(api: PlayApi, path: String, name: String, save: Boolean) {
        // Closes any earlier viewed file first, so only one download is kept for viewing.
        closeViewer()
        val (file, mimeType) = withContext(Dispatchers.IO) {
            val connection = api.amnAuthenticatedConnection(path)
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) throw PlayFailure(connection.responseCode, "ATTACHMENT", "\u062f\u0631\u06cc\u0627\u0641\u062a \u067e\u06cc\u0648\u0633\u062a \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f .")
                // A fresh random directory per download lets the file keep its display name
                // without clashing with others.
                val directory = File(File(activity.cacheDir, "amn_support_downloads"), UUID.randomUUID().toString())
                check(directory.mkdirs())
                val file = File(directory, amnSupportFileName(name))
                try {
                    connection.inputStream.use { input -> file.outputStream().use { output -> amnCopyFile(input, output, 26214400L) } }
                } catch (error: Throwable) {
                    file.delete()
                    directory.delete()
                    throw error
                }
                // Parameters such as charset are removed from the Content-Type before it is
                // normalised.
                file to amnMediaType(connection.contentType?.substringBefore(';'))
            } finally {
                connection.disconnect()
            }
        }

        if (!save) {
            // Set before launching so closeViewer can clean up whether the launch throws or the
            // viewer later returns.
            viewed = file
            try {
                val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
                viewer.launch(Intent.createChooser(Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), amnLocalizedContext(activity).getString(R.string.amn_support_open_attachment)))
            } catch (error: Exception) {
                closeViewer()
                throw error
            }
            return
        }

        val target = CompletableDeferred<Uri?>()
        saveTarget = target
        try {
            saver.launch(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mimeType).putExtra(Intent.EXTRA_TITLE, file.name))
            target.await()?.let { uri ->
                val authority = uri.authority?.substringAfterLast('@') ?: uri.authority
                // A save target served by this app's own FileProvider is refused.
                require(uri.scheme == ContentResolver.SCHEME_CONTENT && authority != "${activity.packageName}.fileprovider")
                withContext(Dispatchers.IO) {
                    (activity.contentResolver.openOutputStream(uri, "wt") ?: throw IOException()).use { output -> file.inputStream().use { it.copyTo(output) } }
                }
            }
        } finally {
            saveTarget = null
            // The downloaded copy and its directory are deleted whether the save finished, was
            // cancelled or failed.
            file.delete()
            file.parentFile?.delete()
        }
    }

    private fun closeViewer() {
        viewed?.let { file ->
            activity.revokeUriPermission(
                FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file),
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
            file.delete()
            file.parentFile?.delete()
        }
        viewed = null
    }
}
