/*
 * Exports a ledger snapshot to the given URI on the IO dispatcher, then picks a success or failure
 * text from the returned Boolean.
 */
package store.tastyplay.receiptbox

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportLedger(
    context: Context,
    uri: Uri,
    snapshot: ReceiptLedger,
    scope: CoroutineScope,
    snackbar: SnackbarHostState
) {
    // Suspends until the export ends, so the message reflects the finished attempt.
    val exported = withContext(Dispatchers.IO) {
        ReceiptStore.exportArchive(context, uri, snapshot)
    }
    showMessage(
        scope,
        snackbar,
        if (exported) "Копия с файлами сохранена" else "Не удалось сохранить копию. Проверьте место и повторите."
    )
}
