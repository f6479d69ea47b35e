/*
 * Saves PDF bytes to the chosen Uri behind the same ProPurchase check, doing the write on
 * Dispatchers.IO and reporting success or failure through the snackbar.
 */
package store.tastyplay.receiptbox

import android.content.Context
import android.net.Uri

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun savePdf(
    context: Context,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    uri: Uri,
    bytes: ByteArray
) {
    // The check comes first, so without an active purchase the method shows a message and returns
    // without touching the file.
    if (!ProPurchase(context).active()) {
        showMessage(
            scope,
            snackbar,
            "Обновите подтверждение PRO; файл не записан."
        )
        return
    }
    val done = withContext(Dispatchers.IO) {
        writePdfBytes(context, uri, bytes)
    }
    showMessage(scope, snackbar, if (done) "PDF сохранён в выбранный файл" else "Не удалось сохранить PDF")
}
