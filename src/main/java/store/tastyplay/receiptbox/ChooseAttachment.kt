/*
 * Imports a picked attachment on Dispatchers.IO and writes the outcome into Compose state, with
 * busyState raised only while the import runs. A null result sets an error message, and a success
 * replaces the current attachment.
 */
package store.tastyplay.receiptbox

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun chooseAttachment(
    busyState: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    errorState: MutableState<String?>,
    original: Receipt?,
    attachmentState: MutableState<String?>,
    mimeTypeState: MutableState<String?>
) {
    busyState.value = true
    val imported = withContext(Dispatchers.IO) {
        importPickedAttachment(context, uri)
    }
    busyState.value = false
    if (imported == null) {
        errorState.value = "Нужен JPG, PNG, WebP или PDF до 20 МБ."
    } else {
        // Runs before attachmentState is overwritten, so cleanupPending still receives the
        // previous attachment name along with original.
        cleanupPending(original, context, attachmentState)
        attachmentState.value = imported.name
        mimeTypeState.value = imported.mimeType
        errorState.value = null
    }
}
