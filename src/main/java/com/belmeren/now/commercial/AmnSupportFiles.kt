/*
 * Byte-capped stream copying, media-type validation with a generic fallback, and attachment name
 * cleanup for support uploads.
 */
package com.belmeren.now.commercial

import java.io.InputStream
import java.io.OutputStream
import java.util.regex.Pattern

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
