/*
 * Overwrites the file at uri with bytes and reports success as a Boolean.
 */
package store.tastyplay.receiptbox

import android.content.Context
import android.net.Uri

fun writeCsvBytes(
    context: Context,
    uri: Uri,
    bytes: ByteArray
): Boolean = runCatching {
    // "wt" truncates old content; a null stream or any thrown exception makes the result false.
    context.contentResolver.openOutputStream(uri, "wt")
        ?.use { output -> output.write(bytes) }
        ?: error("Файл недоступен")
}.isSuccess
