/*
 * Restores a ledger from an archive URI on the IO dispatcher; on success it replaces the ledger,
 * clears selection and filters, and reports the record count, otherwise leaves state alone.
 */
package store.tastyplay.receiptbox

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun restoreLedger(
    context: Context,
    uri: Uri,
    ledgerDelegate: MutableState<ReceiptLedger>,
    selectedDelegate: MutableState<Receipt?>,
    categoryDelegate: MutableState<String>,
    warrantyOnlyDelegate: MutableState<Boolean>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState
) {
    val restored = withContext(Dispatchers.IO) {
        ReceiptStore.restoreArchive(context, uri)
    }
    // A null result signals failure.
    if (restored != null) {
        setLedger(ledgerDelegate, restored)
        // The old selection may not exist in the restored data, so it and both filters are reset
        // to their defaults.
        setSelected(selectedDelegate, null)
        setCategory(categoryDelegate, "Все")
        setWarrantyOnly(warrantyOnlyDelegate, false)
        showMessage(
            scope,
            snackbar,
            "Архив восстановлен: ${restored.receipts.size} записей"
        )
    } else {
        showMessage(
            scope,
            snackbar,
            "Не удалось восстановить ZIP. Исходные записи сохранены."
        )
    }
}
