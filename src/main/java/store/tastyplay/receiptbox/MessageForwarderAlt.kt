/*
 * Forwards each string, with the captured scope and snackbar state, to showMessage; being private,
 * it is visible only within this file.
 */
package store.tastyplay.receiptbox

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

private class MessageForwarderAlt(
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState
) : (String) -> Unit {
    override fun invoke(message: String) {
        showMessage(scope, snackbar, message)
    }
}
